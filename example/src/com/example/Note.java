package com.example;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/** The example's entity, kept in the table note (see the README). */
@Entity
@Table(name = "note")
public class Note implements Identifiable {

	@Id
	@GeneratedValue
	private Long id;

	private String text;

	@Override
	public Long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "Note " + id + ": " + text;
	}
}

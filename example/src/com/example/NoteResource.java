/*
 * Maps note requests onto the Note DAO of the injected DbManager: a POST body is read into a Note,
 * handed to the DAO's create and its result is sent back, while a GET returns what the DAO lists.
 */
package com.example;

import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.web.OpenSessionInView;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/** Creates and lists notes as JSON at /rest/notes, each request in one transaction. */
@Service
@Path("notes")
@OpenSessionInView
public class NoteResource {

	@In
	private DbManager db;

	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Note create(Note note) {
		// The DAO is asked of db on every call rather than kept in a field.
		return db.getDao(Note.class).create(note);
	}

	@GET
	@Produces("application/json")
	public List<Note> list() {
		return db.getDao(Note.class).list();
	}
}

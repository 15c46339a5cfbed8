/*
 * Marker type for principals; adds nothing beyond Identifiable.
 */
package com.dorsatec.kernel;

import com.dorsatec.utils.Identifiable;

public interface Principal extends Identifiable {

}

/*
 * Looks up the Extension that applies to a given class.
 */
package com.dorsatec.kernel.service;

public interface ExtensionProvider {
    public Extension getExtension(Class clazz) ;
}

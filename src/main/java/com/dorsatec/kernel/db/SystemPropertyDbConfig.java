/*
 * Supplies database connection settings from Utils.prop keys under db.*, read on every call except
 * the password, which is read once at construction.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.utils.Utils;

public class SystemPropertyDbConfig extends AbstractDbConfig {

    private String pass = Utils.prop("db.pass");


    @Override
    public String getHost() {
        return Utils.prop("db.host");
    }

    @Override
    public Integer getPort() {
        // Returns null when db.port is unset; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        return Utils.prop("db.port") == null ? null : Integer.valueOf(Utils.prop("db.port"));
    }

    @Override
    public String getUser() {
        return Utils.prop("db.user");
    }

    @Override
    public String getPass() {
        return pass;
    }

    @Override
    public String getType() {
        return Utils.prop("db.type");
    }

    @Override
    public String getDb() {
        return Utils.prop("db.database");
    }

    @Override
    public String getUrl() {
        // init() from the base class fills url first; db.url.config, or nothing, is then appended.
        init();
        return url + Utils.def(Utils.prop("db.url.config"), "");
    }


}

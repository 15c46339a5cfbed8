/*
 * Service that owns one LevelDB database in the working directory's journal folder and hands out
 * named LevelDBJournal views over it. start opens the database, and stop closes it, logging a
 * close failure instead of throwing it. The disable flag defaults to true. While it is set, start
 * and stop do nothing and getJournal returns null, so callers must cope with having no journal.
 */
package com.dorsatec.kernel.messaging;

import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.db.LevelDB;
import com.dorsatec.utils.journal.Journal;
import com.dorsatec.utils.journal.LevelDBJournal;

import java.io.File;
import java.io.IOException;

import org.iq80.leveldb.DB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class JournalManager {
    private Logger log = LoggerFactory.getLogger(JournalManager.class);
    @Property("messaging.journal.disable")
    private boolean disable = true;
    private DB db;

    /**
     * Each call builds a new LevelDBJournal over the shared database, and before start that
     * database is null.
     */
    public Journal getJournal(String name) {
        if (disable) return null;
        return new LevelDBJournal(name, db);
    }

    @Start
    public void start() {
        if (disable) return;
        db = LevelDB.create(Utils.workingDir() + File.separator + "journal");
    }

    @Stop
    public void stop() {
        if (disable) return;
        try {
            db.close();
        } catch (IOException e) {
            log.error("Error closing journal", e);
        }
    }

}

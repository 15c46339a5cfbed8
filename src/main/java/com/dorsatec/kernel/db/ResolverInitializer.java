/*
 * Service started with the db role at priority 1 that, on start, passes Date.class and the current
 * date to DbManager.resolve, formatted with a SimpleDateFormat pattern taken from Utils.prop with
 * the date.format key.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

@Service
@AutoStart(role = "db", priority = 1)
public class ResolverInitializer {

    @In
    private DbManager db;

    @Start
    public void start() {
        db.resolve(Date.class, new SimpleDateFormat(Utils.prop("yyyy-MM-dd", "date.format")).format(DateUtils.now()));
    }

}

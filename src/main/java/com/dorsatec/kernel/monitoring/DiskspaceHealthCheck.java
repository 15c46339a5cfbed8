/*
 * Checks the free disk space, in megabytes, of one directory against fixed thresholds of 500 MB
 * (BAD) and 5120 MB (DEGRADED). The description holds the free amount and the directory's absolute
 * path.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileSystemUtils;

public class DiskspaceHealthCheck extends HealthCheck {

    private String dir;

    public DiskspaceHealthCheck(String service, String dir) {
        super(service, 500, 5120);
        this.dir = dir;
    }

    @Override
    public Health check() {
        try {
            if (dir == null)
                return Health.unknown(service, "empty directory");
            // Dividing kilobytes by 1024 truncates to whole megabytes. For example, 3,000,000 KB
            // gives 2929 MB, which lies between the thresholds and yields DEGRADED.
            long space = FileSystemUtils.freeSpaceKb(dir) / 1024;

            String description = FileUtils.byteCountToDisplaySize(space * 1024 * 1024);
            description += " (" + new File(dir).getAbsolutePath() + ")";

            if (space < badThreshold)
                return Health.bad(service, description);
            if (space < degradedThreshold)
                return Health.degraded(service, description);

            return Health.good(service, description);
        } catch (IOException e) {
            // A failed space query is reported as BAD, with the exception message as its
            // description.
            return Health.bad(service, e.getMessage());
        }
    }
}

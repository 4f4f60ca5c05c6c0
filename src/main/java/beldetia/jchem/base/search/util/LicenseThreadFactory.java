/*
 * Makes executors run each submitted task on a LicenseThread instead of a plain Thread.
 */
package beldetia.jchem.base.search.util;

import beldetia.license.LicenseThread;

import java.util.concurrent.ThreadFactory;

public class LicenseThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        return new LicenseThread(r);
    }

}

package com.obderen.communication;

import java.io.File;

/**
 * Starts stubs/radio-link with two ends of the tests' own and stops it again.
 */
class RadioLink
{
    private final Process process;

    RadioLink(final String endA, final String endB) throws Exception
    {
        process = new ProcessBuilder("stubs/radio-link", "/dev/" + endA, "/dev/" + endB).inheritIO().start();
        for (int i = 0; i < 100 && !(new File("/dev/" + endA).exists() && new File("/dev/" + endB).exists()); ++i)
            Thread.sleep(50);
    }

    void stop()
    {
        process.destroy();
    }
}

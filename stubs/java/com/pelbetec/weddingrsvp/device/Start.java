// The start: plays the device and the web page for the app under Robolectric. It starts MainActivity as
// the launcher does, then plays the session file named by -Dsession line by line and prints what each
// line gives. Run it with the README's start command.
package com.pelbetec.weddingrsvp.device;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void play() throws Exception {
        Device device = new Device();
        for (String line : Files.readAllLines(Path.of(System.getProperty("session")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            device.play(line).forEach(System.out::println);
        }
    }
}

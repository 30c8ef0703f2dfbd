/*
 * Stand-in for android_serialport_api.SerialPortFinder (see SerialPort beside it): lists the /dev
 * nodes of the serial drivers that /proc/tty/drivers names.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
                String[] words = line.trim().split(" +");
                if (words.length < 5 || !words[words.length - 1].equals("serial")) {
                    continue;
                }
                File[] nodes = new File(words[1]).getParentFile().listFiles();
                for (File node : nodes == null ? new File[0] : nodes) {
                    if (node.getPath().startsWith(words[1])) {
                        paths.add(node.getPath());
                    }
                }
            }
        } catch (IOException e) {
        }
        return paths.toArray(new String[0]);
    }
}

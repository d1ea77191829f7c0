package prirotor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A map configuration file with variables and an included fragment. */
public class XmlConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String xml) throws IOException {
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(xml.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void readsChildrenVariablesAndIncludes() throws Exception {
        write("part.xml", "<fragment><define name='c' value='red'/><Layer name='inc' color='@c'/></fragment>");
        File map = write("map.xml", "<Map version='2'><define name='w' value='12'/><Layer name='roads' width='@w'/>"
                + "<include file='part.xml'/><Layer name='odd' width='wide' text='@@w'/><Labeler/></Map>");
        Config config = new XmlConfig(map.getAbsolutePath());
        assertEquals("Map", config.getName());
        assertEquals(2, config.getInt("version", 0));
        assertEquals(4, config.getChildren().length);

        Config[] layers = config.getChildren("Layer");
        assertEquals(3, layers.length);
        assertEquals(12, layers[0].getInt("width", 0));
        assertEquals("inc", layers[1].getString("name"));
        assertEquals("red", layers[1].getString("color"));
        // "@@" escapes a literal "@"
        assertEquals("@w", layers[2].getString("text"));
        assertEquals(7, layers[2].getInt("height", 7));
        assertEquals(new File(folder.getRoot(), "x.png").getAbsolutePath(),
                new File(layers[0].resolve("x.png").substring("file://".length())).getAbsolutePath());
        try {
            layers[2].getInt("width", 0);
            fail("read a number from 'wide'");
        } catch (NumberFormatException expected) {
        }
        try {
            layers[0].getString("color");
            fail("read a missing attribute");
        } catch (ConfigException expected) {
        }
    }
}

/*
 * Loads an image stored as a class-path resource, found through Jar.class.getResourceAsStream, by
 * reading the whole resource into memory and handing the bytes to the AWT toolkit to decode. It
 * gives null when the resource is not found or reading fails.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Jar {

    //==========================================================================
    // Geef een plaatje dat zich in de JAR bevindt
    //==========================================================================
    public static final Image getImageFromJar(String jarUrlStr) {

        byte buffer[];
        Image image;
        InputStream is;

        //======================================================================
        // Zoek de stream in de JAR
        //======================================================================
        is = Jar.class.getResourceAsStream(jarUrlStr);
        if (is == null) {

            return null;
        }

        //======================================================================
        // Lees alle data in en maak een image object
        //======================================================================
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte buf[] = new byte[10 * 1024];
            int count;

            // read gives -1 at the end of the stream, which ends the loop; data is gathered in 10
            // KB chunks.
            while ((count = is.read(buf)) > 0) {
                baos.write(buf, 0, count);
            }
            is.close();
            buffer = baos.toByteArray();

        } catch (IOException e) {

            System.err.println(e);
            return null;
        }
        image = Toolkit.getDefaultToolkit().createImage(buffer);
        return image;
    }
}

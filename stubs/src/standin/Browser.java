package standin;

import com.zentevo.rde.sacomm.RdeApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Browser stand-in: does a browser's part for applet mode. It loads RdeApplet with the code base
 * http://localhost/ and the parameters given as NAME=VALUE arguments (FTP_ROOT, GET_RELOAD).
 */
public class Browser implements AppletStub {

    private Map<String, String> m_parameters = new HashMap<>();
    private URL m_codeBase;

    public static void main(String[] args) throws Exception {
        Browser browser = new Browser();
        browser.m_codeBase = new URL("http://localhost/");
        for (String arg : args) {
            String[] parameter = arg.split("=", 2);
            browser.m_parameters.put(parameter[0], parameter[1]);
        }

        final Applet applet = new RdeApplet();
        applet.setStub(browser);
        Frame frame = new Frame("RDE FactoryCast");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.add(applet);
        frame.setSize(800, 500);
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    /**
     * Always true, even before start or after stop, unlike a browser.
     */
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return m_codeBase;
    }

    public URL getCodeBase() {
        return m_codeBase;
    }

    public String getParameter(String name) {
        return m_parameters.get(name);
    }

    /**
     * Null here, where a browser supplies a context; applet calls through it throw.
     */
    public AppletContext getAppletContext() {
        return null;
    }

    /**
     * Resize requests are ignored, unlike in a browser.
     */
    public void appletResize(int width, int height) {
    }
}

package thinlet;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Replacement for Thinlet's FrameLauncher with the icon argument that the served jar lacks: a
 * Frame holding the Thinlet, sized as asked, with the icon from a class-path resource.
 */
public class FrameLauncher extends Frame {

    private static final long serialVersionUID = 1L;

    public FrameLauncher(String title, final Thinlet content, int width, int height, String icon) {
        super(title);
        setIconImage(Toolkit.getDefaultToolkit().getImage(content.getClass().getResource(icon)));
        add(content);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (content.destroy()) {
                    System.exit(0);
                }
            }
        });
        setSize(width, height);
        setLocationRelativeTo(null);
        setVisible(true);
    }
}

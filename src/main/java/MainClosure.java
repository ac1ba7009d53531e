import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MainClosure extends Canvas {

    private final main outer;

    MainClosure(main outer) {
        this.outer = outer;
    }
    
    // Switches to full-screen mode when the menu display mode is set.
    void enforceFullScreen() {
        if (!main.isSmallScreen()) {
            int mode = main.settings.getInt(main.KEY_DISPLAY_MODE);
            if (mode == 1 && !Platform.supportsFullScreen()) {
                setFullScreenMode(true);
            }
        }
    }
    
    protected void paint(Graphics g) {}

}

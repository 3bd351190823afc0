import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's art and music. The art is missing: every image is a blank placeholder of the size
 * that the drawing reads, and the music is a blank looping MIDI file.
 */
public final class Resources {
    /**
     * Label art by id.
     */
    public static Image[] icons = new Image[124];
    /**
     * [2] is a glyph strip of 7x9 cells at x 77, 84 and 91.
     */
    public static Image[] symbolImages = new Image[3];
    /**
     * 11x11 cells at x 14 (gain), 25 (loss) and 36 (equal).
     */
    public static Image arrowImage;
    public static Image coinSprite;
    public static Image[] fighterSprites = new Image[3];
    /**
     * 0..8.
     */
    public static int volume = 4;
    public static Player soundPlayer;

    public static void load() {
        Image label = Image.createImage(24, 12);
        for (int i = 0; i < icons.length; i++) {
            icons[i] = label;
        }
        Image name = Image.createImage(48, 12);
        for (int category = 0; category < 4; category++) {
            ItemData.itemIcons[category] = new Image[ItemData.itemStats[category].length];
            for (int i = 0; i < ItemData.itemIcons[category].length; i++) {
                ItemData.itemIcons[category][i] = name;
            }
        }
        symbolImages[2] = Image.createImage(98, 9);
        arrowImage = Image.createImage(47, 11);
        coinSprite = Image.createImage(10, 10);
        for (int hero = 0; hero < fighterSprites.length; hero++) {
            fighterSprites[hero] = Image.createImage(24, 40);
        }
        try {
            soundPlayer = Manager.createPlayer(Resources.class.getResourceAsStream("/u/m.mid"), "audio/midi");
            soundPlayer.setLoopCount(-1);
            soundPlayer.start();
            updateVolume(soundPlayer);
        } catch (Exception e) {
            // A phone that cannot play MIDI runs the game without music.
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Volume 0..8 maps to the control's 0..100, e.g. 4 gives 50.
     */
    public static void updateVolume(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 100 / 8);
        }
    }
}

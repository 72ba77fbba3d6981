/**
 * Menu layout setting read by GameScreen2 when it sizes the menu backdrop: extra rows of height
 * added below the menu body.
 */
final class MenuStyle {
    static int extraHeight;
}

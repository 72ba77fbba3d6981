/**
 * 默认键盘事件适配器
 */
public class KeyEventAdapter {
    /**
     * Every method is an empty hook, so a subclass overrides only the events it needs.
     */
    public void onShow() {
    }

    public void onEnter() {
    }

    public void onPause() {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void onPointerPressed(int x, int y) {
    }
}

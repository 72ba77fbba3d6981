/**
 * Base event listener whose show, stop, update, key and pointer callbacks all do nothing, so a
 * subclass overrides only the events it handles.
 */
public class Listener {
	
	public void onShow() {
	}

	
	
	public void onKeyPressed(int code) {
	}

	
	
	public void onKeyReleased(int code) {
	}

	
	
	public void onPointerPressed(int x, int y) {
	}

	
	
	public void onPointerDragged(int x, int y) {
	}

	public void onStop() {
	}

	
	
	public void onUpdate() {
	}

	public void onPointerReleased(int x, int y) {
	}
}

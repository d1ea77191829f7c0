package prirotor.map.input;

/**
 * A layer that takes view input. Each method returns true when the layer consumed the event, so
 * that no layer below it is asked.
 */
public interface InputListener {
	boolean keyDown();

	boolean keyUp();

	boolean genericMotion();

	boolean click();

	boolean longClick();

	boolean touch();

	boolean actionUp();

	boolean actionDown();

	boolean actionMultiple();
}

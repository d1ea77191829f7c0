/*
 * Forwards iteration resets to a data listener as an update event. The target is set before an
 * asynchronous iterator is opened, and reset sends nothing until a target exists.
 */
package prirotor.map;

import prirotor.IterationState;
import prirotor.Source;
import prirotor.config.DataListener;

/**
 * Receiver of iteration events.
 */
final class UpdateNotifier extends IterationState {

	private DataListener target;
	private Boolean flag;

	@Override
	public final void reset() {
		if(target!=null) target.onEvent(Source.UPDATE_EVENT, null, null, flag);
	}

	public final void setTarget(DataListener target) {
		this.target = target;
	}
}

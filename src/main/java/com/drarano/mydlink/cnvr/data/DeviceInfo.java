package com.drarano.mydlink.cnvr.data;

/**
 * A camera row of the event trigger camera list: whether it can be ordered and the plan it is on.
 */
public class DeviceInfo {

	public enum PlanType {
		FREE, EVENT_TRIGGER
	}

	private boolean selectable = false;
	private PlanType planType = PlanType.FREE;

	public boolean isSelectable() {
		return selectable;
	}

	public PlanType getPlanType() {
		return planType;
	}
}

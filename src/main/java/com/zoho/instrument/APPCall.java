/*
 * A call made inside the application itself. Request.addCall counts every call but this one as
 * remote. Like DFSCall, start tags the call with the code ObjectMapper assigns to this class.
 */
package com.zoho.instrument;

public class APPCall extends Call {

	@Override
	public void start() {
		super.start();
		this.setCallType(ObjectMapper.getCodeForClass(APPCall.class));
	}
}

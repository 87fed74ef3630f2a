/*
 * Resends the service's last encoded command every 2 seconds until its retry limit is reached,
 * then posts error 4 and marks the service idle.
 */
package ca.galsaren.meter;

final class CommandRetryTask implements Runnable {

	private BluetoothMeterService service;
	private int result;
	
	CommandRetryTask(BluetoothMeterService service) {
		this.service = service;
		this.result = 0;
	}

	@Override
	public final void run() {
		this.service.retryCount++;

		if (this.service.retryCount < this.service.retryLimit) {
			this.result = this.service.writeToConnected(this.service.lastResponse);
			if (this.result == 0) this.service.handler.postDelayed(this.service.retryTask, 2000);
		} else {
			// 4: retry limit reached
			this.result = 4;
		}
		
		// A failed resend also ends the round with error 4, not with the write's own code.
		if (this.result != 0) {
			this.service.handler.removeCallbacks(this.service.retryTask);
			this.service.callbackHandler.obtainMessage(BluetoothMeterService.MESSAGE_METER_ERROR, 4, 0).sendToTarget();
			this.service.idle = true;
		}
		
	}

}

/*
 * Worker thread that runs one payment send for the offer screen.
 */
package main;

final class PaymentRetryThread extends Thread {

	private PaymentCanvas canvas;

	PaymentRetryThread(PaymentCanvas pay) {
		canvas = pay;
	}

	public final void run() {
		/*
		 * 支付信息提交线程
		 */
		PaymentCanvas.handlePayResult(canvas);
	}

}

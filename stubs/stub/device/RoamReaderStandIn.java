/*
 * Stand-in for a swipe reader plugged into the audio jack, as the library's ROAM swiper
 * (com.paypal.merchant.sdk.magtek.RoamSwiper) hears it. plug() puts it into the jack: Android
 * broadcasts the headset plug (with a microphone), and then the reader answers the swiper's probe,
 * a ROAM reader saying that it is one and any other reader (such as the Magtek reader that
 * com.calnetra.client.n plays) not. unplug() takes it out. swipe(track1, track2) plays a card swiped
 * through a ROAM reader: its raw track data, with the reader's serial number and a new key serial
 * number for each swipe.
 */
package stub.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.paypal.merchant.sdk.magtek.RoamSwiper;

public final class RoamReaderStandIn {
	private static final String SERIAL = "ROAM-0001";

	private final Context context;
	private final boolean roam;
	private int swipes;

	public RoamReaderStandIn(Context context, boolean roam) {
		this.context = context;
		this.roam = roam;
	}

	public void plug() {
		jack(1);
		// the answer follows the plug, once the swiper has heard it
		new Handler(Looper.getMainLooper()).post(() -> RoamSwiper.getInstance(context).onReaderAnswer(roam));
	}

	public void unplug() {
		jack(0);
	}

	public void swipe(String track1, String track2) {
		RoamSwiper.getInstance(context).onCardData(track1, track2, SERIAL, String.format("%s-%05d", SERIAL, ++swipes));
	}

	private void jack(int state) {
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
	}
}

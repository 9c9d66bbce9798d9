// Stand-in for the push-messaging service's application base, which is not available here:
// a plain Application with no push messaging.
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Application;

public class AirBopApplication extends Application {
}

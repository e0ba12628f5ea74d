package com.solvotor.SpotOnAlarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.spotify.sdk.android.auth.AuthorizationResponse;

import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import webapi.WebApiStub;

/**
 * Test helpers: the Web API stand-in (stubs/webapi) on this machine's port 443, the sign-in
 * service's part (the login activity's result), and waiting for the app's background calls.
 */
final class StandIns {

    private static WebApiStub stub;

    private StandIns() {
    }

    /** Starts the Web API stand-in once per test JVM and resets its player. */
    static synchronized WebApiStub webApi() throws Exception {
        if (stub == null) {
            stub = WebApiStub.start(443, System.getProperty("test.tls.dir") + "/server.p12", "changeit");
        }
        stub.reset();
        return stub;
    }

    /**
     * Hands MainActivity the login activity's result: a token when token is not null, else a
     * cancelled sign-in.
     */
    static void signIn(Activity main, String token) {
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        Intent data = new Intent();
        int result = Activity.RESULT_CANCELED;
        if (token != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("response", AuthorizationResponse.fromUri(
                    Uri.parse("yourapp://callback#access_token=" + token + "&token_type=Bearer&expires_in=3600")));
            data.putExtra("EXTRA_AUTH_RESPONSE", bundle);
            result = Activity.RESULT_OK;
        }
        shadow.receiveResult(login.intent, result, data);
    }

    /** Runs the main looper, with time passing, until done holds (10 s at most). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Shows one screen whose button asks the EasyOnline request handler for a locale-specific web
 * address and opens it in a browser. The click passes the app's gateway connection, the key in
 * GOOGLE_ASSISTANT_ACTION_CLIMATE_URL and the app locale. The reply listener turns the returned
 * URL into an ACTION_VIEW intent. The error listener only logs, so a failed lookup leaves the
 * screen unchanged and shows no message.
 */
package nl.daldevio.android.climate.settings.google;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;

public class GoogleAssistantConnectFragment extends OverlayFragment {
  private static final String TAG = GoogleAssistantConnectFragment.class.getSimpleName();
  /**
   * Key sent with the URL request to select which address the server returns; MainSettingsFragment
   * makes the same call with its own key.
   */
  public static final String GOOGLE_ASSISTANT_ACTION_CLIMATE_URL = "assistant-action-climate";

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_google_assistant_connect, container, false);

    TextView downloadButton = root.findViewById(R.id.downloadButton);
    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        downloadGoogleAssistantAction();
      }
    });

    return root;
  }

  private void downloadGoogleAssistantAction() {
    EasyOnlineRequestHandler.getShopLoginUrlLocale(
        App.getInstance().getGatewayConnection(),
        "",
        GOOGLE_ASSISTANT_ACTION_CLIMATE_URL,
        App.getLocale(),
        new Response.Listener<UrlResponse>() {
          @Override
          public void onResponse(UrlResponse response) {
            Log.w(TAG, "UrlResponse getShopLoginUrlLocale: " + response.getUrl());
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getUrl()));
            // With NEW_TASK the browser page is launched as a separate task rather than on top of
            // the settings screens.
            browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Runs asynchronously; a screen left before the reply arrives opens nothing.
            if (getActivity() != null) {
              startActivity(browse);
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "ERROR getShopLoginUrlLocale: " + error);
            // networkResponse is absent when no HTTP reply arrived, such as on a timeout or lost
            // connection, so the status code is logged only when one exists.
            if (error != null && error.networkResponse != null) {
              Log.d(TAG, "Error status code getShopLoginUrlLocale: " + error.networkResponse.statusCode);
            }
          }
        }
    );
  }
}

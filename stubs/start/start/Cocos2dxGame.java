// Stand-in for the host program of a Cocos2d-x game that embeds the SDK's script bridge (Stardust_CocosPlugin): an
// engine activity that forwards its lifecycle to the SDK, as such a game does.
package start;

import android.content.Intent;
import android.os.Bundle;

import com.pridavo.sdk.Stardust_SDKAndroid;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Cocos2dxGame extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Stardust_SDKAndroid.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Stardust_SDKAndroid.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Stardust_SDKAndroid.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Stardust_SDKAndroid.onActivityResult(requestCode, resultCode, data);
    }
}

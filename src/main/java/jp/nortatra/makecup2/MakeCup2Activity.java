/*
 * Supplies a Cup2 to the shared parameter-editing, preview and export screen.
 */
package jp.nortatra.makecup2;

import jp.nortatra.makething.MakeThingActivity;

public class MakeCup2Activity extends MakeThingActivity {
    private static final String TAG = "MakeCup2Activity";

    public MakeCup2Activity() {
        super( new Cup2() );
    }
}

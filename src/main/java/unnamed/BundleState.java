package unnamed;

import android.os.Bundle;

/**
 * Runs when a state is entered.
 */
abstract class BundleState {
    abstract void handle(Bundle stateData);
}

// Stand-in for the engine's description of the app, handed to the lifecycle hooks; the module
// reads nothing from it.
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}

// Interim stand-in for cn.galbelia.app.MainActivity, only while the real one
// (src/main/java/cn/galbelia/app/MainActivity.kt) is not yet in the build: the reminder
// notification's tap intent names this class. Delete this folder and its pom entry when the real
// MainActivity is compiled.
package cn.galbelia.app

import io.flutter.embedding.android.FlutterActivity

open class MainActivity : FlutterActivity()

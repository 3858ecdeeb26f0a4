package info.zennerix.app

import android.content.Intent
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Does what Android does before the app's code runs: starts the providers that the manifest declares. */
object Host {
    fun providers() {
        FirebaseApp.clearInstancesForTest()
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "info.zennerix.app.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "info.zennerix.app.androidx-startup")
    }

    fun start(i: Intent? = null): ActivityController<MainActivity> {
        providers()
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }
}

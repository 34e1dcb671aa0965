/*
 * Exercises the PIN lock: creating a code on the Security screen, and unlocking the launcher with
 * the right code, a wrong one, the delete key or a fingerprint. It also covers deleting the code
 * again. Screens are reached as a user would reach them, by launching LockActivity and following
 * each started activity. Keypad keys are found by their view tags. Four tests first store a code
 * through createCode, since with no code stored the launcher finishes straight into Home. The
 * stored code is read back through Shared to check that it is set, cleared, and not kept as the
 * digits typed.
 */
package com.rensarix.notebook

import android.app.Activity
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import com.google.android.material.navigation.NavigationView
import com.rensarix.notebook.shared.Shared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

/** Setting a PIN from Settings -> Security, and unlocking at the launcher. */
@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private fun storedCode() = Shared(app).getCode(app)

    /** Launcher (unlocked with [code] if one is set) -> Home -> drawer Settings -> Security. */
    private fun openSecurity(code: String = ""): SetLocksActivity {
        val lock = launch(LockActivity::class.java)
        type(lock, code)
        val home = follow(lock)
        home.findViewById<NavigationView>(R.id.nav).menu.performIdentifierAction(R.id.setting, 0)
        val settings = follow(home)
        settings.findViewById<View>(R.id.password).performClick()
        return follow(settings) as SetLocksActivity
    }

    private fun type(activity: Activity, keys: String) = keys.forEach {
        // The character < presses the delete key and every other character presses the key tagged
        // with it. A character with no matching key gives a null view and fails the test.
        val tag = if (it == '<') "pf_delete" else "pf_key_$it"
        activity.window.decorView.findViewWithTag<View>(tag).performClick()
        idle()
    }

    /** Creates [code] through the Security screen's Create button. */
    private fun createCode(code: String): SetLocksActivity {
        val security = openSecurity()
        security.findViewById<Button>(R.id.submit).performClick()
        val setCode = follow(security)
        // The code is typed twice, once to enter it and once to confirm it; the screen finishes
        // only when both match.
        type(setCode, code + code)
        assertTrue(setCode.isFinishing)
        return security
    }

    @Test
    fun createPinFromSecurityScreen() {
        val security = openSecurity()
        assertEquals("Create new unlock pin", security.findViewById<Button>(R.id.submit).text.toString())
        assertEquals(View.GONE, security.findViewById<View>(R.id.delete).visibility)
        security.findViewById<Button>(R.id.submit).performClick()
        val setCode = follow(security)
        assertEquals(SetCodeActivity::class.java, setCode.javaClass)
        type(setCode, "123456")
        assertTrue(texts(setCode.window.decorView).contains("Please input code again"))
        type(setCode, "123456")
        assertEquals("Code created", ShadowToast.getTextOfLatestToast())
        assertTrue(setCode.isFinishing)
        assertNotNull(storedCode())
        // The stored value must differ from the digits typed.
        assertNotEquals("123456", storedCode())
        // Reaching Security now needs the new code at the launcher.
        val again = openSecurity("123456")
        assertEquals("Change unlock pin", again.findViewById<Button>(R.id.submit).text.toString())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.delete).visibility)
    }

    @Test
    fun differentSecondCodeStoresNothing() {
        val setCode = launch(SetCodeActivity::class.java)
        // The twelve digits are read as 123456 and then a confirmation of 654321; these do not
        // match, so nothing is stored.
        type(setCode, "123456654321")
        assertEquals("Code validation error", ShadowToast.getTextOfLatestToast())
        assertFalse(setCode.isFinishing)
        assertNull(storedCode())
    }

    @Test
    fun rightCodeUnlocksToHome() {
        createCode("246810")
        val lock = launch(LockActivity::class.java)
        assertFalse(lock.isFinishing)
        assertTrue(texts(lock.window.decorView).contains("Unlock with your pin code or fingerprint"))
        type(lock, "246810")
        assertTrue(lock.isFinishing)
        assertEquals(HomeMainActivity::class.java, follow(lock).javaClass)
    }

    @Test
    fun wrongCodeFailsAndDeleteKeyErasesADigit() {
        createCode("246810")
        val lock = launch(LockActivity::class.java)
        type(lock, "111111")
        assertEquals("Pin failed", ShadowToast.getTextOfLatestToast())
        assertFalse(lock.isFinishing)
        // A failed PIN starts no activity and leaves the lock screen open for another try.
        assertNull(shadowOf(lock).nextStartedActivity)
        // Two deletes turn 24681 into 246, and 810 then completes 246810, the stored code.
        type(lock, "24681<<810")
        assertTrue(lock.isFinishing)
        assertEquals(HomeMainActivity::class.java, follow(lock).javaClass)
    }

    @Test
    fun fingerprintUnlocksAndFailureStays() {
        createCode("246810")
        val fingerprint = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        // Hardware and one enrolled fingerprint are set before the lock screen launches, so it
        // sees them when it starts.
        fingerprint.setIsHardwareDetected(true)
        fingerprint.setDefaultFingerprints(1)
        val lock = launch(LockActivity::class.java)
        lock.window.decorView.findViewWithTag<View>("pf_fingerprint").performClick()
        // A failed match leaves the lock screen open; the later success in the same test still
        // unlocks it.
        fingerprint.authenticationFails()
        idle()
        assertEquals("Fingerprint failed", ShadowToast.getTextOfLatestToast())
        assertFalse(lock.isFinishing)
        fingerprint.authenticationSucceeds()
        idle()
        assertEquals("Fingerprint was successful", ShadowToast.getTextOfLatestToast())
        assertTrue(lock.isFinishing)
        assertEquals(HomeMainActivity::class.java, follow(lock).javaClass)
    }

    @Test
    fun deleteClearsCodeAndLauncherGoesHome() {
        createCode("246810")
        val again = openSecurity("246810")
        again.findViewById<View>(R.id.delete).performClick()
        assertNull(storedCode())
        assertEquals("Create new unlock pin", again.findViewById<Button>(R.id.submit).text.toString())
        val lock = launch(LockActivity::class.java)
        // With the code deleted, the launcher passes straight through to Home.
        assertTrue(lock.isFinishing)
        assertEquals(HomeMainActivity::class.java, follow(lock).javaClass)
    }
}

package com.evvonia.vertex.lite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest : CloudTestBase() {

    @Test
    fun newScreenPairsThenResumesWithItsToken() {
        val player = pairAndPlay()
        assertEquals(PlayerActivity::class.java, player.javaClass)
        assertEquals("http://127.0.0.1:$PROD_PORT", CloudClient.lockedApiBase(app))
        // A second start verifies the stored token and goes straight to the player.
        val again = launch()
        val next = waitFor { shadowOf(again).nextStartedActivity }
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun tokenRefusedWithUnauthorizedIsClearedAndANewCodeShown() {
        CloudClient.saveToken(app, "not-issued")
        val pairing = launch()
        waitFor { pairing.code() }
        assertNull(CloudClient.loadToken(app))
    }

    @Test
    fun expiredCodeIsReplaced() {
        prod.pairingTtlMs = 1_000
        staging.pairingTtlMs = 1_000
        val pairing = launch()
        val first = waitFor { pairing.code() }
        val second = waitFor(20_000) { pairing.code()?.takeIf { it != first } }
        assertNotEquals(first, second)
    }

    @Test
    fun noCloudShowsErrorAndRetries() {
        prod.stop()
        staging.stop()
        val pairing = launch()
        waitUntil { pairing.text(R.id.pairingStatus).startsWith("Erro: ") }
        prod = cloudstub.CloudStub.start(PROD_PORT)
        staging = cloudstub.CloudStub.start(STAGING_PORT)
        advance(5_000)
        waitFor { pairing.code() }
    }

    @Test
    fun closedScreenRetriesNothingAndLetsTheScreenSleep() {
        prod.stop()
        staging.stop()
        val controller = Robolectric.buildActivity(PairingActivity::class.java).setup()
        val pairing = controller.get()
        waitUntil { pairing.text(R.id.pairingStatus).startsWith("Erro: ") }
        controller.pause().stop().destroy()
        advance(5_000)
        assertTrue(pairing.text(R.id.pairingStatus).startsWith("Erro: "))
        assertFalse(pairing.window.decorView.keepScreenOn)
    }
}

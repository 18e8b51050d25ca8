package com.dorlerio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import kotlin.random.Random

class NewSettingsActivity : ComponentActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private var isNotificationBlockEnabled = mutableStateOf(false)
    private val CAMERA_REQUEST_CODE: Int
    private var mirrorSwitchState = mutableStateOf(false)

    private fun ContentDrawScope.drawNeonStroke(radius: Dp) {
        val paint = Paint().apply {
            style = PaintingStyle.Stroke
            strokeWidth = 30f
        }

        val frameworkPaint = paint.asFrameworkPaint()
        // The stroke paint itself is fully transparent, so only its shadow layer shows; that
        // blurred shadow is the glow.
        val frameworkColor = Color.White.copy(alpha = 0.0f)
        frameworkPaint.color = frameworkColor.toArgb()
        // The blur radius equals the corner radius, so a larger radius gives both rounder corners
        // and a wider glow.
        frameworkPaint.setShadowLayer(
            radius.toPx(), //Neon效果范围
            0f,
            0f,
            Color.White.copy(alpha = 0.5f).toArgb()
        )

        this.drawIntoCanvas {
            it.drawRoundRect(
                0f,
                0f,
                this.size.width,
                this.size.height,
                radius.toPx(),
                radius.toPx(),
                paint
            )
        }
        // A crisp 1 dp white outline drawn over the glow; its corners are square, unlike the
        // rounded glow beneath it.
        drawRoundRect(
            color = Color.White,
            topLeft = Offset.Zero,
            size = this.size,
            cornerRadius = CornerRadius.Zero,
            style = Stroke(width = 1.dp.toPx())
        )
    }

    @Composable
    fun SlideshowScreen() {
        val images = listOf(
            R.drawable.feature1,
            R.drawable.notifications_feature,
            R.drawable.feature3,
            R.drawable.feature4
        )
        SlideshowComposable(imageIds = images)
    }


    @Composable
    fun SlideshowComposable(imageIds: List<Int>) {
        // Starts on a random slide among indices 0 to 2; with the bound of 3 exclusive, the fourth
        // image (index 3) is never the first one shown. remember keeps the index across
        // recompositions, so it is drawn only once per entry into composition.
        val currentIndex = remember { mutableStateOf(Random.nextInt(0, 3)) }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The index reads imageIds directly, so a list with three or fewer entries can throw
            // here when the random start lands past its end.
            Image(
                painter = painterResource(id = imageIds[currentIndex.value]),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillWidth
            )

            // (iii) Przyciski sterowania
            Image(
                painter = painterResource(id = R.drawable.arrow_back),
                contentDescription = null,
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(27.dp)
                    .align(Alignment.CenterStart)
                    .clickable { slideshowPrevious(imageIds, currentIndex) }
            )
            Image(
                painter = painterResource(id = R.drawable.arrow_forward),
                contentDescription = null,
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(27.dp)
                    .align(Alignment.CenterEnd)
                    .clickable { slideshowNext(imageIds, currentIndex) }
            )
        }
    }

    private fun isNotificationServiceEnabled(context: Context): Boolean {
        val enabledListeners =
            NotificationManagerCompat.getEnabledListenerPackages(context)  // Pobierz listing wszystkich dozwolonych aplikacji
        // True only when this app's own package is among the enabled notification listeners.
        return enabledListeners.contains(context.packageName)  // Sprawd콬 czy Twoja apka jest na li콑cie
    }

    private fun updateMirrorSwitchStateAndPreferences(newValue: Boolean) {
        // The UI state changes before the stored type, and the stored type is always one of the
        // two strings, "mirror_type" or "quotes_package_type".
        val blockScreenType = BlockScreenType(this)
        mirrorSwitchState.value = newValue
        if (newValue) blockScreenType.setBlockScreenType("mirror_type")
        else blockScreenType.setBlockScreenType("quotes_package_type")
    }

    /**
 * Zapisuje stan w偶ywota blokera powiadomie? do preferencji aplikacji.
 *
 * @param state true - aby w??czy?, false - aby wy??czy?.
 */
    private fun saveNotificationBlockerState(state: Boolean) {
        // The Compose state is updated first so the UI reflects the change even though apply()
        // writes the preference asynchronously.
        isNotificationBlockEnabled.value = state
        val editor = sharedPreferences.edit()
        editor.putBoolean("isNotificationBlockerEnabled", state)
        editor.apply()

        // Turning the blocker off never stops the service here; only enabling has a side effect.
        if (state) {
            // Je艣li w켹o콮ono blokowanie, uruchom us켹ug캧 blokowania powiadomie켻
            val intent = Intent(this, NotificationBlockerService::class.java)
            startService(intent)
        }
    }


    private fun getNotificationBlockerState(): Boolean {
        // Defaults to false when the key has never been written.
        return sharedPreferences.getBoolean("isNotificationBlockerEnabled", false)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked; an empty array, which happens when the request
        // is interrupted, leaves the mirror switch unchanged. A denial also leaves it unchanged.
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateMirrorSwitchStateAndPreferences(true)
        }
    }

    @Composable
    fun ShowCantChangeTimeDialog(onDismiss: () -> Unit) {
        // The font family is rebuilt on each recomposition of the dialog.
        val neueFontFamily = FontFamily(Font(R.font.neuemachina_regular))
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { cantChangeTimeConfirm(onDismiss, neueFontFamily) },
            text = { cantChangeTimeText(neueFontFamily) }
        )
    }
}

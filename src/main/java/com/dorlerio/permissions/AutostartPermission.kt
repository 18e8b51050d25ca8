/*
 * Shows the third onboarding step, which asks the user to enable autostart, and moves on to
 * MainActivity once the autostart app-op reports allowed. Each time the activity starts, it
 * installs a back handler and sets its Compose content. Each time it resumes, it checks the op
 * through isAutostartPermissionGranted and, if the op is allowed, launches MainActivity and
 * finishes. AuTPerm delegates to AuTScreen, which draws HomeScreen as a darkened, static backdrop
 * and overlays the explanation and a button. The button's execute opens MainActivity and then the
 * autostart settings component, then finishes this activity.
 */
package com.dorlerio.permissions

import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlerio.MainActivity
import com.dorlerio.R
import com.dorlerio.StatsHandler

class AutostartPermission : ComponentActivity() {
	/**
	 * Numeric op code passed as the first int argument of the reflective checkOpNoThrow call in
	 * isAutostartPermissionGranted.
	 */
	val OP_AUTO_START = 10008

	/**
	 * The back handler and the Compose content are installed here rather than in onCreate, so they
	 * are set up again each time the activity becomes visible.
	 */
	override fun onStart() {
		super.onStart()
		setCustomOnBackPressed()

		setContent {
			AuTPerm()
		}
	}

	/**
	 * Checked on every resume, including the first one. When the op is already allowed, this step
	 * is skipped: MainActivity is started and finish() drops this activity so Back cannot reach
	 * it.
	 */
	override fun onResume() {
		super.onResume()
		val context = this
		if (isAutostartPermissionGranted(context)) {
			val intent = Intent(context, MainActivity::class.java)
			startActivity(intent)
			finish()
		}
	}

	@Composable
	fun AuTScreen() {
		// notoSansFont and mainFont load the same regular font resource. Body text uses the first
		// and headings use the second.
		val notoSansFont = FontFamily(Font(R.font.neuemachina_regular))
		val mainFont = FontFamily(Font(R.font.neuemachina_regular))
		val boldFont = FontFamily(Font(R.font.neuemachina_bold))
		// HomeScreen is emitted first and the Box below is layered over it, adding a further 20%
		// black tint on top of HomeScreen's own 85% overlay.
		HomeScreen()

		Box(
			modifier = Modifier
				.fillMaxSize()
				.background(Color.Black.copy(alpha = 0.2F))
		) {

			Column(
				modifier = Modifier
					.fillMaxSize()
					.padding(20.dp),
				horizontalAlignment = Alignment.CenterHorizontally
			) {
				// Step counter, pushed to the right edge of the column by Arrangement.End.
				Row(
					modifier = Modifier
						.fillMaxWidth(),
					horizontalArrangement = Arrangement.End,
					verticalAlignment = Alignment.Top
				) {
					Text(
						text = "3/3",
						color = Color.White,
						fontSize = 27.sp,
						fontFamily = mainFont
					)
				}

				Spacer(modifier = Modifier.height(30.dp))

				Text(
					modifier = Modifier.width(310.dp),
					text = "Autostart",
					color = Color.White,
					fontSize = 33.sp,
					fontFamily = mainFont
				)

				Spacer(modifier = Modifier.height(50.dp))

				Text(
					modifier = Modifier.width(310.dp),
					text = "DorleRio has minimal effect on your battery life. However, battery optimization can sometimes stop apps running in the background.",
					color = Color.White,
					fontSize = 17.sp,
					fontFamily = notoSansFont
				)

				Spacer(modifier = Modifier.height(10.dp))

				Text(
					modifier = Modifier.width(310.dp),
					text = "By enabling autostart for DorleRio, you ensure that our app remains active and fully functional, even when running in the background. This simple step plays a crucial role in maintaining the app's efficiency.\n",
					color = Color.White,
					fontSize = 17.sp,
					fontFamily = notoSansFont
				)
			}
			// Aligned to the bottom centre of the outer Box, independent of the text column. The
			// 100 dp spacer under the button lifts it off the bottom edge.
			Column(
				modifier = Modifier.align(Alignment.BottomCenter),
				horizontalAlignment = Alignment.Start
			) {
				Button(
					onClick = { execute() },
					modifier = Modifier.height(50.dp),
					colors = ButtonDefaults.buttonColors(
						containerColor = Color.White,
						contentColor = Color.Black
					)
				) {
					Text(
						text = "Give permission",
						fontSize = 23.sp,
						fontFamily = boldFont
					)
				}
				Spacer(modifier = Modifier.height(100.dp))
			}
		}
	}
	/**
	 * Label at the top of the HomeScreen backdrop, drawn in whatever font the caller passes in.
	 */
	@Composable
	fun CustomStyledText(mainFont: FontFamily) {
		val customStyledText = buildAnnotatedString {
			// Append "settings" with underline
			withStyle(style = SpanStyle(textDecoration = TextDecoration.Underline)) {
				append("settings")
			}

			// Append the rest of the text without underline
			append(" \u2192")
		}

		Text(
			text = customStyledText,
			color = Color.White,
			fontSize = 20.sp,
			fontFamily = mainFont
		)
	}
	/**
	 * Static backdrop that never changes state. The text field's value is fixed to an empty string
	 * and its change handler ignores input, the switch is fixed on, and the button's click does
	 * nothing.
	 */
	@Composable
	fun HomeScreen() {
		val focusManager = LocalFocusManager.current
		val mainFont = FontFamily(Font(R.font.neuemachina_regular))
		val boldFont = FontFamily(Font(R.font.neuemachina_bold))
		val context = LocalContext.current

		Box(
			modifier = Modifier
				.fillMaxSize()
				.background(color = Color.Black)
				// clear focus when tapping outside the text field
				.pointerInput(Unit) {
					detectTapGestures(onTap = {
						focusManager.clearFocus()
					})
				},
			contentAlignment = Alignment.Center
		) {
			// Main content Column
			Column(
				horizontalAlignment = Alignment.CenterHorizontally,
				verticalArrangement = Arrangement.Center
			) {
				Spacer(modifier = Modifier.height(6.dp))
				CustomStyledText(mainFont)
				// The gap is a fraction of the available height rather than a fixed size, e.g. 2%
				// of 800 px gives 16 px.
				Spacer(modifier = Modifier.fillMaxHeight(0.02F))
				Box(
					contentAlignment = Alignment.TopStart
				) {
					// Because value stays "" and onValueChange discards input, the grey
					// placeholder text is always what shows in the field.
					OutlinedTextField(
						value = "",
						onValueChange = {},
						modifier = Modifier
							.fillMaxWidth(0.83F)
							.height(330.dp)
							.padding(16.dp)
							.graphicsLayer(alpha = 1f),
						textStyle = TextStyle(color = Color.White, fontSize = 17.sp, fontFamily = mainFont, lineHeight = 17.sp),
						placeholder = {
							Text(
								"Your custom notes\ntip: use this as a to-do list",
								color = Color.Gray,
								fontSize = 17.sp,
								fontFamily = mainFont
							)
						},
						colors = TextFieldDefaults.outlinedTextFieldColors(
							backgroundColor = Color.Black,
							cursorColor = Color.White,
							focusedBorderColor = Color.White.copy(ContentAlpha.high),
							unfocusedBorderColor = Color.White.copy(ContentAlpha.high)
						),
						shape = RectangleShape
					)
				}
				Spacer(modifier = Modifier.height(10.dp))
				Row(
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.CenterVertically
				) {
					Image(
						painter = painterResource(id = R.drawable.info_icon_final),
						contentDescription = null,
						modifier = Modifier.size(17.dp),
						colorFilter = ColorFilter.tint(Color.Gray)
					)
					Spacer(modifier = Modifier.width(6.dp))
					Text("DorleRio", color = Color.White, fontSize = 18.sp, fontFamily = boldFont)
					Spacer(modifier = Modifier.width(6.dp))
					var isGuardian = LocalContext.current
					Switch(
						checked = true,
						onCheckedChange = { },
						colors = SwitchDefaults.colors(
							checkedThumbColor = Color.White,
							checkedTrackColor = Color.White,
							uncheckedThumbColor = Color.Gray,
							uncheckedTrackColor = Color.White)
					)
				}

				// Proportional gap again: 8% of the available height, e.g. 64 px out of 800 px.
				Spacer(modifier = Modifier.fillMaxHeight(0.08F))
				Button(
					onClick = {
					},
					modifier = Modifier
						.fillMaxWidth(0.75f)
						.border(1.dp, Color.White)
						.padding(1.dp)
						.height(64.dp),
					colors = ButtonDefaults.buttonColors(
						containerColor = Color.Black,
						contentColor = Color.Black
					),
				) {
					Text(
						text = "block social media now",
						color = Color.White,
						fontSize = 20.sp,
						textAlign = TextAlign.Start,  // Align text to the start (left)
						fontFamily = mainFont
					)
				}
			}
			// Emitted last inside the outer Box, so it is drawn above all of HomeScreen's content
			// and dims it with an 85% black layer.
			Box(
				modifier = Modifier
					.fillMaxSize()
					.background(Color.Black.copy(alpha = 0.85F))
					.pointerInput(Unit) { }
			)
		}
	}

	/**
	 * Root composable passed to setContent in onStart; it only delegates to AuTScreen.
	 */
	@Composable
	fun AuTPerm() {
		return AuTScreen()
	}

	/**
	 * Replaces the default Back behaviour, which would finish the activity. Each press is counted
	 * through StatsHandler.iterateLeaveCount and the launcher home screen is brought forward,
	 * while this activity stays in its task. The callback is tied to this activity as lifecycle
	 * owner, so it is only active while the activity is started.
	 */
	private fun setCustomOnBackPressed() {
		val callback = object : OnBackPressedCallback(true) {
			override fun handleOnBackPressed() {

				StatsHandler.iterateLeaveCount(this@AutostartPermission)
				val newIntent = Intent(Intent.ACTION_MAIN)
				newIntent.addCategory(Intent.CATEGORY_HOME)
				// NEW_TASK makes the home launcher come forward in its own task instead of inside
				// this app's task.
				newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
				startActivity(newIntent)
			}
		}

		onBackPressedDispatcher.addCallback(this, callback)
	}

	/**
	 * Order matters. MainActivity is started before the settings component, so the settings screen
	 * lands on top and leaving it returns the user to MainActivity. finish() then removes this
	 * step from the stack. If the settings component is absent, only MainActivity opens.
	 */
	private fun execute() {
		val intentOpenApp = Intent(this, MainActivity::class.java)
		startActivity(intentOpenApp)
		openAutostartSettingsOnXiaomi()
		finish()
	}

	/**
	 * Looks up the int-based checkOpNoThrow(op, uid, packageName) overload through reflection and
	 * compares its result with MODE_ALLOWED. Any exception on the way lands in the catch: a
	 * missing method, a failed invoke or a cast failure on the service or the result.
	 */
	private fun isAutostartPermissionGranted(context: Context): Boolean {
		return try {
			val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
			val method = AppOpsManager::class.java.getMethod("checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
			// Queried with this process's own uid and package name, so the answer concerns this
			// app only.
			val result = method.invoke(appOps, OP_AUTO_START, android.os.Process.myUid(), context.packageName) as Int
			// Any mode other than MODE_ALLOWED counts as not granted.
			result == AppOpsManager.MODE_ALLOWED
		} catch (e: Exception) {
			true // assume allowed if we can't check
		}
	}


	/**
	 * Targets one fixed component by package and class name. On devices without it, startActivity
	 * throws ActivityNotFoundException, which is caught here so execute() still reaches finish().
	 */
	private fun openAutostartSettingsOnXiaomi() {
		val intent = Intent()
		intent.component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			// no MIUI autostart settings on this device
		}
	}

}

/*
 * Shows a block screen that hands the user a quote and a hold-to-unlock button, and records stats
 * about leaving and unlocking. onCreate must run before the composables, because it fills the
 * shared state they read: the empty-category list, the screen type, and the preloaded quotes, key
 * and author. Quote loaders write the mutable fields sharedPreferencesKey, quotes and authorName,
 * and getRandomQuote then filters against whichever key was set last. Back draws the screen, and
 * CustomButton turns a long press into an unlock. The back handler, the leave button and onStop
 * work together so that each exit is counted once.
 */
package com.dorlerio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.ContentAlpha
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.dorlerio.quotes.QuoteCategories
import java.io.InputStream
import kotlin.random.Random
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Abstract, so a concrete subclass hosts the screen and passes Back the action to run on unlock;
 * this class only records that the unlock happened.
 */
abstract class BaseBlockScreenActivity : ComponentActivity() {

    /**
     * Set to true once the hold animation completes; onStop reads it so that an unlock is not
     * counted as a leave.
     */
    private var wasUnlocked: Boolean = false
    /**
     * Set by the back handler and by the stop-scrolling button, which count the leave themselves,
     * so onStop skips counting it a second time.
     */
    var wasLeft: Boolean = false
    /**
     * These three strings are compared with the value that BlockScreenType reports; a non-pro user
     * is always given default_type.
     */
    private val default_type = "default_type"
    private val quotes_package_type = "quotes_package_type"
    private val mirror_type = "mirror_type"
    private lateinit var randomQuote: String
    private lateinit var selectedSentence: String
    private lateinit var blockScreenType: String //value is set in onCreate right away
    /**
     * Shared cursor into the deleted-quote data: each loader sets it to the current category's key
     * right before calling getRandomQuote, which reads the deleted numbers under that key, so the
     * two calls must stay in that order.
     */
    private lateinit var sharedPreferencesKey: String
    private lateinit var category: QuoteCategories
    private lateinit var inputStream: InputStream
    private lateinit var quotes: List<String>
    /**
     * Written by whichever loader ran last; Back shows it under the quote only when it is not an
     * empty string.
     */
    private lateinit var authorName: String
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Filled once in onCreate before any category is drawn; getRandomQuoteCategory leaves these
     * categories out.
     */
    private lateinit var emptyCategories: MutableList<QuoteCategories>
    /**
     * Held as Compose state so that Back can hold a reference to it and refresh it.
     */
    private var IsProUser = mutableStateOf(false)
    /**
     * Set in onCreate on the fifth counted block; Back copies it into its dialog state on each
     * composition, and dismissing the dialog clears it.
     */
    private var shouldShowFriendlyWarning = false
    private var showUnlockInfo = false
    /**
     * Starts at 1 and rises on each plain tap of the hold button; the hold hint fires when it
     * reaches 5.
     */
    var tapCount = 1

    /**---------------------------------------------------------------------------------------------
     * Custom Quotes Check
     ---------------------------------------------------------------------------------------------*/

    private fun areCustomQuotesEmpty(): Boolean {
        // Custom quotes are stored as a string set under CUSTOM_Q's key; a missing key yields the
        // empty default, which counts as empty.
        val quotesSet = sharedPreferences.getStringSet(QuoteCategories.CUSTOM_Q.sharedPreferencesKey, setOf())
        return quotesSet.isNullOrEmpty()
    }

    /**---------------------------------------------------------------------------------------------
     * Non-Custom Quotes Check
     ---------------------------------------------------------------------------------------------*/

    //returns true if the category's quote package was deleted, false otherwise
    private fun isQuoteCategoryEmpty(category: QuoteCategories): Boolean {
        // The flag is read from the deleted-package key; when the flag is absent, the package
        // counts as present.
        val key = category.isPackageDeletedKey
        return sharedPreferences.getBoolean(key, false)
    }

    /**
     * Walks every category: OTHERS_Q is never marked, since it only draws from other packages;
     * CUSTOM_Q is judged by its stored quotes, and every other category by its deleted flag.
     */
    private fun findEmptyCategories() {
        QuoteCategories.values().forEach { category ->
            if(category != QuoteCategories.OTHERS_Q){
                if(category == QuoteCategories.CUSTOM_Q){
                    if(areCustomQuotesEmpty()){
                        emptyCategories.add(category)
                    }
                }else if(isQuoteCategoryEmpty(category)){
                    emptyCategories.add(category)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "quotes" file holds the custom quotes, the deleted flags, the deleted quote numbers
        // and the unlock-info counter.
        sharedPreferences = getSharedPreferences("quotes", Context.MODE_PRIVATE)
        // Must exist before findEmptyCategories appends to it.
        emptyCategories = mutableListOf()

        findEmptyCategories()
        val blockScreenType = BlockScreenType(this)
        // Registered here so that the system back gesture sends the user to the home screen
        // instead of to the blocked app.
        setCustomOnBackPressed()

        // The counter defaults to 1 and each shown hint adds 1, so the hint is armed while the
        // counter is 1, 2 or 3, which means on at most three block screens.
        if(getUnlockInfoCount() < 4){
            showUnlockInfo = true
        }

        // The pro status read at creation time decides which screen type this instance uses.
        IsProUser.value = SubscriptionManager.isProActive(this)

        // For pro users both quote types draw a quote from a random category here, which also sets
        // the key and the author.
        if(IsProUser.value){
            this.blockScreenType = blockScreenType.blockScreenType

            if(this.blockScreenType == quotes_package_type){
                randomQuote = getRandomQuoteFromRandomCategory()
            } else if(this.blockScreenType == mirror_type){
                randomQuote = getRandomQuoteFromRandomCategory()
            }
        }else{
            // Non-pro users get DEFAULT_Q preloaded, with its lines, key and author, so that
            // Back's default branch can call getRandomQuote(quotes) against the right deleted
            // numbers.
            this.blockScreenType = default_type
            val category = QuoteCategories.DEFAULT_Q
            val resourceID = category.resourceID
            sharedPreferencesKey = category.sharedPreferencesKey
            inputStream = resources.openRawResource(resourceID)
            quotes = inputStream.bufferedReader().readLines()
            authorName = category.authorName
        }

        // Counting stops at 6. A stored 4 becomes 5 and triggers the warning check; dismissing the
        // dialog adds one more to reach 6, after which this branch no longer runs.
        if(StatsHandler.getBlockCount(this) < 6){
            StatsHandler.iterateBlockCount(this)
            // The country check runs only on the call where the count has just become 5.
            if(StatsHandler.getBlockCount(this) == 5){
                val countryUtils = CountryUtils(this)
                if(countryUtils.shouldDisplayFriendlyWarning()){
                    shouldShowFriendlyWarning = true
                }
            }
        }
    }

    /**
     * Replaces the default back behaviour: the user is counted as leaving and sent to the home
     * launcher in a new task. wasLeft is set before finish so that onStop does not count the leave
     * again.
     */
    private fun setCustomOnBackPressed() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                StatsHandler.iterateLeaveCount(this@BaseBlockScreenActivity)
                val startMain = Intent(Intent.ACTION_MAIN)
                startMain.addCategory(Intent.CATEGORY_HOME)
                startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(startMain)
                wasLeft = true
                finish()
            }
        })
    }

    /**
     * Builds the candidates from the non-empty categories and removes the eight single-author
     * ones, then picks one at random. For example, with CUSTOM_Q empty the pick comes from
     * DEFAULT_Q, OTHERS_Q and any remaining categories not in the list. With no candidates left,
     * random() throws NoSuchElementException.
     */
    private fun getRandomQuoteCategory(): QuoteCategories {
        val categories = QuoteCategories.values().filter { it !in emptyCategories }.toMutableSet()

        // single-author categories are only drawn through OTHERS_Q
        val removedAuthorCategories = categories.removeAll(
            setOf(
                QuoteCategories.EPICTETUS_Q,
                QuoteCategories.TESLA_Q,
                QuoteCategories.TOMAS_BATA_Q,
                QuoteCategories.MARCUS_AURELIUS_Q,
                QuoteCategories.ZENO_Q,
                QuoteCategories.ALEX_GREAT_Q,
                QuoteCategories.HORACE_Q,
                QuoteCategories.SENECA_Q
            )
        )

        // removeAll returns false only when none of the eight author categories was present,
        // meaning all of their packages are deleted; OTHERS_Q is then dropped too, because it
        // would have nothing to draw from.
        if (!removedAuthorCategories) {
            categories.remove(QuoteCategories.OTHERS_Q)
        }

        return categories.random()
    }

    /**
     * Takes one candidate from each non-deleted category other than CUSTOM_Q, DEFAULT_Q and
     * OTHERS_Q, each filtered by that category's own deleted numbers, then picks among the
     * candidates. Each category is therefore equally likely, whatever its size.
     */
    private fun loadRandomQuoteFromOthers(): String {
        val randomQuotes = mutableListOf<String>()
        val quoteToAuthorMap = mutableMapOf<String, String>()

        for (otherCategory in QuoteCategories.values()) {
            if (otherCategory != QuoteCategories.CUSTOM_Q && otherCategory != QuoteCategories.DEFAULT_Q && otherCategory != QuoteCategories.OTHERS_Q && !isQuoteCategoryEmpty(otherCategory)) {
                val otherResourceID = otherCategory.resourceID
                // The key is set per category just before getRandomQuote; after the loop, the key
                // and quotes are left at the last category processed.
                sharedPreferencesKey = otherCategory.sharedPreferencesKey
                inputStream = resources.openRawResource(otherResourceID)
                quotes = inputStream.bufferedReader().readLines()
                val randomQuote = getRandomQuote(quotes)
                randomQuotes.add(randomQuote)
                // If two categories yield the same text, the map keeps the author of the later
                // category.
                quoteToAuthorMap[randomQuote] = otherCategory.authorName
            }
        }

        val selectedQuote = randomQuotes.random()
        // The chosen text is looked up in the map to recover the author of the category it came
        // from.
        authorName = if (!quoteToAuthorMap.isEmpty()) {
            quoteToAuthorMap[selectedQuote].toString()
        } else {
            ""
        }

        return selectedQuote
    }

    /**
     * Stores the drawn category in the category field and dispatches on it; each branch also sets
     * sharedPreferencesKey and authorName for the screen.
     */
    private fun getRandomQuoteFromRandomCategory(): String {
        category = getRandomQuoteCategory()

        // Built-in quotes are read line by line from the category's raw resource, one quote per
        // line.
        if (category == QuoteCategories.DEFAULT_Q) {
            val resourceID = category.resourceID
            sharedPreferencesKey = category.sharedPreferencesKey
            inputStream = resources.openRawResource(resourceID)
            quotes = inputStream.bufferedReader().readLines()
            authorName = category.authorName
            return getRandomQuote(quotes)
        } else if (category == QuoteCategories.CUSTOM_Q) {
            // Custom quotes come from the stored string set, without deleted-number filtering.
            // This branch is only reached when the set is non-empty, because findEmptyCategories
            // excludes it otherwise.
            sharedPreferencesKey = category.sharedPreferencesKey
            authorName = category.authorName
            val resourceID = category.resourceID
            inputStream = resources.openRawResource(resourceID)
            inputStream.close()
            quotes = sharedPreferences.getStringSet(sharedPreferencesKey, setOf())?.toList() ?: emptyList()
            randomQuote = quotes.random()
            return randomQuote
        } else if (category == QuoteCategories.OTHERS_Q) {
            return loadRandomQuoteFromOthers()
        }
        // Any category not handled above yields an empty sentence.
        return ""
    }

    /**
     * A quote's number is its zero-based line index, and deleted numbers are stored as strings.
     * With 4 lines and a stored set of {"1", "x"}, "x" is dropped by toIntOrNull, leaving indices
     * [0, 2, 3], and nextInt(3) picks among those three.
     */
    private fun getRandomQuote(quotes: List<String>): String {
        val deletedQuoteNumbers = getDeletedQuoteNumbers().mapNotNull { it.toIntOrNull() }.toSet()
        val quoteIndices = quotes.indices.filter { it !in deletedQuoteNumbers }
        // When every line is deleted, the result is an empty string.
        if(quoteIndices.isEmpty()) return ""
        val randomIndex = Random.nextInt(quoteIndices.size)
        return quotes[quoteIndices[randomIndex]]
    }

    /**
     * A category with no deletions has no set stored, and the null default becomes an empty set.
     */
    private fun getDeletedQuoteNumbers(): Set<String> {
        return sharedPreferences.getStringSet(sharedPreferencesKey, null) ?: emptySet()
    }

    /**
     * Hold-to-unlock button. Pressing it grows the button from 240x50 to 270x75 dp and sets a
     * press flag; a LaunchedEffect keyed on that flag runs the fill animation and unlocks once it
     * completes. The content lambda receives the press flag.
     */
    @Composable
    fun CustomButton(onClick: () -> Unit, onAnimationFinished: () -> Unit = {}, modifier: Modifier = Modifier, content: @Composable BoxScope.(Boolean) -> Unit) {
        val context = LocalContext.current
        // Shared between the gesture coroutine, which sets it, and the LaunchedEffect, which
        // reacts to it.
        var isPressed = remember { mutableStateOf(false) }

        val width by animateDpAsState(if (isPressed.value) 270.dp else 240.dp)

        val height by animateDpAsState(if (isPressed.value) 75.dp else 50.dp)

        // The hold lasts the unlock time chosen in the settings (user_number seconds).
        val animationDuration = getNumberFromPreferences(context) * 1000
        // With the default of 17, animationDuration is 17000 ms and the toast reports 17 seconds.
        val secUntilUnlock = animationDuration / 1000L

        // Starts at 1f, so no fill is drawn until the first effect run snaps it to 0.
        val animationController = remember { Animatable(1f) }
        val animationTarget = 1f

        Box(
            modifier = Modifier
                .then(modifier)
                .width(width)
                .height(height)
                .pointerInput(Unit) {
                    // onTap fires only for a short tap that ends normally; onPress runs for every
                    // press, including the ones that become holds.
                    detectTapGestures(
                        onTap = {
                            onClick()
                            tapCount++
                        },
                        onPress = {
                            isPressed.value = true
                            try {
                                // A release or cancel before the full duration resets the pressed
                                // state; holding that long ends in a timeout, and the fill
                                // animation then unlocks.
                                withTimeout(animationDuration.toLong()) {
                                    awaitRelease()
                                }
                                isPressed.value = false
                            } catch (e: Exception) {
                                // A timeout means the user held for the full duration, so the flag
                                // stays true and the animation runs to completion; any other
                                // exception is treated like a release.
                                if (e !is TimeoutCancellationException) isPressed.value = false
                            }

                        })
                },
        ) {
            // Each change of the key cancels the running effect, so a release in mid-fill cancels
            // animateTo and the unlock code below is never reached.
            LaunchedEffect(isPressed.value) {
                if (isPressed.value) {
                    launch {
                        Toast.makeText(context, "You have $secUntilUnlock seconds to unlock", Toast.LENGTH_LONG).show()
                    }
                    // Suspends for the full hold duration.
                    animationController.animateTo(animationTarget, animationSpec = tween(durationMillis = animationDuration, easing = FastOutSlowInEasing))
                    launch {
                        // Runs only after the fill completes; it marks the unlock before calling
                        // the caller's callback.
                        wasUnlocked = true
                        onAnimationFinished()
                    }
                    // Clearing the flag restarts the effect in the else branch, which resets the
                    // fill and shrinks the button.
                    isPressed.value = false
                } else {
                    launch {
                        // A zero duration makes the reset immediate.
                        animationController.animateTo(0f, animationSpec = tween(durationMillis = 0, easing = FastOutSlowInEasing))
                    }
                }
            }

            // The fill rises from the bottom: at value 0.4 on a 75-unit-tall box, fillHeight is
            // 30, and the rectangle starts at y 45.
            if (animationController.value < animationTarget) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val fillHeight = animationController.value * size.height
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(0f, size.height - fillHeight),
                        size = Size(size.width, fillHeight),
                        alpha = 0.3f
                    )
                }
            }

            // Back uses this flag to switch the whole screen into its pressed look.
            content(isPressed.value)
        }

        // tapCount starts at 1, so this fires after four plain taps. It then moves to 6, so the
        // hint shows once per screen and raises the stored counter.
        if (showUnlockInfo && tapCount == 5 ) {
            Toast.makeText(context, "To unblock, you need to hold the button.", Toast.LENGTH_LONG).show()
            tapCount++
            iterateUnlockInfoCount()
        }
    }

    /**
     * Draws the block screen: a persisted note field, the hold button, and a leave button. While
     * the hold button is pressed, the note and the leave button fade out, the quote and its author
     * appear, and the mirror type shows the front camera.
     */
    @Composable
    fun Back(onUnlockClicked: () -> Unit) {

        val font = FontFamily(Font(R.font.neuemachina_regular))
        val changeTheme = remember { mutableStateOf(false) }
        val screenColor = if (changeTheme.value) Color.Black else Color.White
        val context = LocalContext.current
        // Wraps the activity's state object; the effect below refreshes it once on first
        // composition.
        val IsProUser = remember { mutableStateOf(IsProUser) }
        val randomQuote = remember { mutableStateOf<String?>(null) }
        val showFriendlyDialog = remember { mutableStateOf(false) }

        // Copied on every composition, so clearing the field on dismiss keeps the dialog closed.
        showFriendlyDialog.value = shouldShowFriendlyWarning

        LaunchedEffect(Unit) {
            IsProUser.value.value = SubscriptionManager.isProActive(this@BaseBlockScreenActivity)
        }



        // The default type uses the quotes and key preloaded in onCreate.
        if (blockScreenType == default_type) {
            val inputStream = context.resources.openRawResource(R.raw.default_quotes)
            inputStream.bufferedReader().readLines()
            selectedSentence = getRandomQuote(quotes)
        }

        // The pro types draw a fresh sentence, author and key each time this code runs during
        // composition.
        if (blockScreenType == quotes_package_type) {
            selectedSentence = getRandomQuoteFromRandomCategory()
        } else if (blockScreenType == mirror_type) {
            selectedSentence = getRandomQuoteFromRandomCategory()
        }

        val focusManager = LocalFocusManager.current
        // The note is stored in "user_preferences", and each edit below is saved immediately.
        val userText = remember { mutableStateOf(getTextFromPreferences(context) ?: "") }


        val buttonBackgroundColor = if (changeTheme.value) Color.Transparent else Color.Black
        val buttonFontColor = if (changeTheme.value) Color.Transparent else Color.White

        // A tap on the background clears focus, which dismisses the keyboard from the note field.
        val backgroundModifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                })
            }


        Box(
            modifier = backgroundModifier,
            contentAlignment = Alignment.Center
        ) {
            // The camera is shown only while the button is held and only on the mirror type.
            if (changeTheme.value) {
                if (blockScreenType == mirror_type) {
                    CameraPreview()
                }
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,

                ) {
                Box(contentAlignment = Alignment.TopStart){
                    // The field keeps its place but goes fully transparent while the button is
                    // held, so the quote column overlaid in the same box becomes visible.
                    OutlinedTextField(
                        value = userText.value,
                        onValueChange = {
                            userText.value = it
                            saveTextToPreferences(context, userText.value)
                        },
                        modifier = Modifier
                            .height(330.dp)
                            .fillMaxWidth(0.83f)
                            .padding(16.dp)
                            .graphicsLayer(alpha = 1f)
                            .graphicsLayer(alpha = if (changeTheme.value) 0f else 1f),
                        textStyle = TextStyle(
                            color = Color.White,
                            fontSize = 17.sp,
                            fontFamily = font,
                            lineHeight = 17.sp
                        ),
                        placeholder = {
                            Text(
                                text = "Write something",
                                color = Color.White,
                                fontFamily = font
                            )
                        },
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            backgroundColor = Color.Black,
                            cursorColor = Color.White,
                            focusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                            unfocusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                        ),
                        shape = RectangleShape,
                    )
                    if (changeTheme.value) {
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(
                                text = selectedSentence,
                                modifier = Modifier.padding(horizontal = 20.dp),
                                color = Color.White,
                                fontSize = 20.sp,
                                fontFamily = font,
                                textAlign = TextAlign.Center
                            )

                            // An empty author string hides the author line and its spacer.
                            if (authorName != "") {
                                Spacer(modifier = Modifier.height(20.dp))
                                Text(
                                    text = authorName,
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontFamily = font,
                                    textAlign = TextAlign.Center
                                )
                            }

                        }
                    }
                }
                Spacer(modifier = Modifier.height(30.dp))
                Text(text = "I want to", color = buttonFontColor, fontSize = 20.sp, fontFamily = font)

                Spacer(modifier = Modifier.height(20.dp))

                // The content lambda writes the press flag into changeTheme, which flips the
                // screen between its normal and pressed looks. The finish callback sets
                // wasUnlocked, which CustomButton has also set, before calling the caller.
                CustomButton(
                    onClick = { focusManager.clearFocus() },
                    onAnimationFinished = {
                        wasUnlocked = true
                        onUnlockClicked()
                    },
                    modifier = Modifier
                        .border(1.dp, color = screenColor)
                        .padding(1.dp),
                    content = {
                        changeTheme.value = it
                        val secUntilUnlock = 5
                        Column(
                            horizontalAlignment = CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // The label uses the local constant 5, not the hold duration read from
                            // preferences.
                            Text(
                                text = "waste $secUntilUnlock mins",
                                color = screenColor,
                                style = TextStyle(
                                    fontFamily = font,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 20.sp,
                                    color = screenColor
                                )
                            )
                            Spacer(Modifier.height(5.dp))
                            Text(
                                text = "(press and hold)",
                                color = screenColor,
                                fontWeight = FontWeight.Normal,
                                fontSize = 12.sp,
                                fontFamily = font
                            )
                        }
                    }
                )

                Spacer(modifier = Modifier.height(15.dp))

                // Leaves along the same route as the back handler: the leave is counted, the home
                // launcher is started in a new task, and wasLeft is set before finish. The button
                // is transparent while the hold button is pressed.
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        StatsHandler.iterateLeaveCount(context)
                        val startMain = Intent(Intent.ACTION_MAIN)
                        startMain.addCategory(Intent.CATEGORY_HOME)
                        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(startMain)
                        wasLeft = true
                        finish()
                    },
                    modifier = Modifier
                        .width(240.dp)
                        .height(66.dp)
                        .border(1.dp, color = buttonFontColor)
                        .padding(1.dp)
                        .graphicsLayer(alpha = if (changeTheme.value) 0f else 1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = buttonBackgroundColor,
                        contentColor = buttonBackgroundColor
                    )
                ) {
                    Column(
                        horizontalAlignment = CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "stop scrolling",
                            color = screenColor,
                            style = TextStyle(
                                fontFamily = font,
                                fontWeight = FontWeight.Bold,
                                fontSize = 20.sp,
                            )
                        )
                        Spacer(Modifier.height(5.dp))
                        Text(
                            text = "(reclaim your time)",
                            color = screenColor,
                            fontWeight = FontWeight.Normal,
                            fontSize = 12.sp,
                            fontFamily = font
                        )
                    }
                }
            }
        }
        // Dismissing the dialog adds one more block count, which moves the stored count past the
        // range that onCreate checks.
        if (showFriendlyDialog.value) {
            ShowFriendlyDialog(onDismiss = {
                showFriendlyDialog.value = false
                shouldShowFriendlyWarning = false
                StatsHandler.iterateBlockCount(this@BaseBlockScreenActivity)
            })
        }
    }
    /**
     * The confirm button appears only after a 5000 ms delay, and onDismissRequest does nothing, so
     * the dialog can only be closed with that button.
     */
    @Composable
    fun ShowFriendlyDialog(onDismiss: () -> Unit) {
        val font = FontFamily(Font(R.font.neuemachina_regular))
        val showConfirmButton = remember { mutableStateOf(false) }

        LaunchedEffect(Unit) {
            delay(5000)
            showConfirmButton.value = true
        }

        AlertDialog(
            onDismissRequest = {},
            text = {
                Column {
                    Text(
                        text = "Sorry YouTube Shorts is notoriously difficult to block. If you want the best chance of blocking it, grant us Accessibility Permission.",
                        style = TextStyle(
                            fontFamily = font,
                            fontSize = 14.sp
                        ),
                        modifier = Modifier.padding(bottom = 16.dp)

                    )
                }
            },
            confirmButton = {
                if (showConfirmButton.value) {
                    TextButton(
                        onClick = {
                            onDismiss()
                        },
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "Ok Cool",
                            style = TextStyle(
                                fontFamily = font,
                                fontSize = 14.sp
                            )
                        )
                    }
                }
            }
        )
    }



    /**
     * Shows a front-camera preview filling its parent, dimmed by a 60% black overlay.
     */
    @Composable
    fun CameraPreview() {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }

        Box(modifier = Modifier) {
            AndroidView(
                factory = { ctx ->
                    val previewView = PreviewView(ctx)
                    val executor = ContextCompat.getMainExecutor(ctx)
                    cameraProviderFuture.addListener({
                        // The listener runs only after the future completes, so get() returns
                        // without waiting.
                        val cameraProvider = cameraProviderFuture.get()
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }
                        val cameraSelector =
                            CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build()
                        // Unbinding first leaves this preview as the only use case bound to the
                        // provider.
                        cameraProvider.unbindAll()
                        // Bound to the activity's lifecycle; the DisposableEffect below also stops
                        // the camera when the preview leaves the composition.
                        cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview)
                    }, executor)
                    previewView
                },
                modifier = Modifier.fillMaxSize()

            )
            DisposableEffect(Unit) {
                // When the preview leaves the composition, the camera is unbound once the provider
                // is available.
                onDispose { cameraProviderFuture.addListener({ cameraProviderFuture.get().unbindAll() }, ContextCompat.getMainExecutor(context)) }
            }

            Box(
                modifier = Modifier
                    .matchParentSize() // This makes the Box match the size of the parent Box
                    .background(Color.Black.copy(alpha = 0.6f)) // Semi-transparent black
            )
        }
    }

    //is called when leaving app OR pressing back button on phone
    override fun onStop() {
        // Finishing on every stop means that returning to the blocked app never resumes this
        // instance.
        super.onStop()
        // A stop after neither an unlock nor a counted leave, such as switching away with the home
        // gesture, is counted as a leave here.
        if (!wasUnlocked && !wasLeft) StatsHandler.iterateLeaveCount(this)
        finish()
    }

    //SHARED PREFERENCES METHODS ---------------------------------------------------

    private fun saveTextToPreferences(context: Context, text: String) {
        val sharedPref = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString("user_text", text)
            apply()
        }
    }

    private fun getTextFromPreferences(context: Context): String? {
        val sharedPref = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        return sharedPref.getString("user_text", "")
    }

    fun getNumberFromPreferences(context: Context): Int {
        val sharedPref = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        // The hold length in seconds defaults to 17 when none has been saved.
        return sharedPref.getInt("user_number", 17)
    }

    /**
     * Read and write use the "quotes" file, the same one that onCreate checks.
     */
    private fun iterateUnlockInfoCount() {
        val unlockInfoCount = getUnlockInfoCount() + 1
        sharedPreferences.edit { putInt("unlock_info_count", unlockInfoCount) }
    }

    private fun getUnlockInfoCount(): Int {
        // The default of 1 means that a first-time user starts at count 1 of the three hints.
        return sharedPreferences.getInt("unlock_info_count", 1)
    }

}

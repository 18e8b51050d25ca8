/*
 * Shows a Compose screen for browsing, searching and pruning quotes, grouped by category. Built-in
 * categories come from read-only raw text resources. Deleting one of their quotes stores its
 * zero-based line number in a per-category string set, and rendering hides every line whose number
 * is stored. The user's own quotes live as a whole in the "custom_quotes" string set of the same
 * "quotes" preferences file, which the add and remove helpers rewrite. onCreate must assign the
 * preferences field before setContent, and pro status from SubscriptionManager decides which
 * categories show and whether adding is allowed.
 */
package com.dorlerio.quotes

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.ContentAlpha
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.dorlerio.R
import com.dorlerio.SubscriptionManager

/**
 * Activity that holds the preferences handle and the custom-quote list that the custom bar, the
 * deletion helper and the add dialog share.
 */
class QuotesSetupActivity : ComponentActivity() {

    /**
     * Opened in onCreate on the "quotes" file. removeCustomQuote and addCustomQuote open the same
     * file through a Context, so both paths read and write one store.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Assigned during composition by CustomCategoryBar and read by
     * handleCustomCategoryBarQuoteDeletion. Reading it before that bar has composed throws
     * UninitializedPropertyAccessException. Once assigned, it holds the same remembered list on
     * every recomposition.
     */
    lateinit var quotesCurrentCustom: SnapshotStateList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both callbacks are empty, so this call does nothing with the outcome here; the screen
        // reads pro status later through SubscriptionManager.isProUser().
        SubscriptionManager.checkSubscriptionStatus(this, onSuccess = {}, onError = {})

        // Initialize SharedPreferences
        sharedPreferences = getSharedPreferences("quotes", MODE_PRIVATE)
        // Runs after sharedPreferences is assigned, because QuotesScreen calls loadCustomQuotes on
        // its first composition and would otherwise read an unassigned lateinit.
        setContent {
            QuotesScreen()
        }
    }

    /**
     * loads the quotes
     * @param quotesCategories category with the desired quotes
     */
    private fun loadQuotes(quotesCategories: QuoteCategories): List<String> {
        // One list entry per line of the category's raw resource, so a quote's index here is the
        // line number used by the deletion set. The file is read again on every call, including
        // once per shown quote through isQuoteDeleted.
        return resources.openRawResource(quotesCategories.resourceID).bufferedReader().readLines()
    }

    // Function to save a deleted Quote line number to SharedPreferences
    private fun saveDeletedQuoteNumber(quoteLineNumber: Int, quotesCategory: QuoteCategories) {
        // The set returned by getStringSet must not be modified in place, so it is copied before
        // the new number is added. Adding a number that is already present leaves the set
        // unchanged.
        val currentDeletedLineNumbers = getDeletedQuoteNumbers(quotesCategory).toMutableSet()
        currentDeletedLineNumbers.add(quoteLineNumber.toString())
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // The getDeletedQuoteNumbers call inside checkAndHandleEmptyPackage therefore already sees
        // the new number.
        with(sharedPreferences.edit()) {
            putStringSet(quotesCategory.sharedPreferencesKey, currentDeletedLineNumbers)
            apply()
        }
    }

    // Function to retrieve the set of deleted Quote Numbers from SharedPreferences
    private fun getDeletedQuoteNumbers(quotesCategory: QuoteCategories): Set<String> {
        // A category with no deletions yet has no key, so the null result falls back to an empty
        // set.
        return sharedPreferences.getStringSet(quotesCategory.sharedPreferencesKey, null) ?: setOf()
    }

    // Function to check if a Quote line number has been deleted
    private fun isQuoteLineNumberDeleted(quoteLineNumber: Int, quotesCategory: QuoteCategories): Boolean {
        return getDeletedQuoteNumbers(quotesCategory).contains(quoteLineNumber.toString())
    }

    /**
     * Maps a quote back to its line through its first exact match in the freshly loaded file.
     * Example: with lines ["A","B","A"] and "0" stored, both "A" entries are hidden, because both
     * resolve to index 0.
     */
    private fun isQuoteDeleted(quote: String, quotesCategory: QuoteCategories): Boolean {
        return isQuoteLineNumberDeleted(loadQuotes(quotesCategory).indexOf(quote), quotesCategory)
    }

    /**
     * Compares the category's line count with the number of stored entries. Example: a 3-line file
     * with {"0","1","2"} stored sets isPackageDeletedKey to true, while {"0","2"} writes nothing.
     * This method only ever sets the flag to true.
     */
    private fun checkAndHandleEmptyPackage(listSize: Int, quotesCategory: QuoteCategories) {
        if (listSize == getDeletedQuoteNumbers(quotesCategory).size) {
            with(sharedPreferences.edit()) {
                putBoolean(quotesCategory.isPackageDeletedKey, true)
                apply()
            }
        }
    }
    
    companion object {
        /**
         * Order matters: the number is saved before the empty check so that the count includes
         * this deletion. quotesCurrent.remove drops the first equal entry from the bar's state
         * list, which recomposes the bar. Example: deleting "B" from ["A","B","C"] stores "1".
         */
        fun handleCategoryBarQuoteDeletion(quotesList: List<String>,
                                quotesSetupActivity: QuotesSetupActivity,
                                quotesCategory: QuoteCategories,
                                quotesCurrent: SnapshotStateList<String>,
                                quoteToRemove: String) {
            // Save the deleted Quote Number for tracking
            val index = quotesList.indexOf(quoteToRemove)
            // saveDeletedQuoteNumber and checkAndHandleEmptyPackage are private, but they can be
            // reached here because a companion object shares its class's private scope.
            quotesSetupActivity.saveDeletedQuoteNumber(index, quotesCategory)

            // Update the UI
            quotesCurrent.remove(quoteToRemove)

            // If list is empty after deletion, mark package as deleted
            quotesSetupActivity.checkAndHandleEmptyPackage(quotesList.size, quotesCategory)
        }

        /**
         * Removes the quote from the UI list first, then rewrites the stored set.
         * quotesCurrentCustom must already be assigned, which happens once CustomCategoryBar has
         * composed. The context only serves to open the "quotes" preferences file.
         */
        fun handleCustomCategoryBarQuoteDeletion(quotesSetupActivity: QuotesSetupActivity,
                                                 context: Context,
                                                 quoteToRemove: String) {
            // Update the UI
            quotesSetupActivity.quotesCurrentCustom.remove(quoteToRemove)

            // Remove the quote from SharedPreferences
            quotesSetupActivity.removeCustomQuote(context, quoteToRemove)
        }
    }

    /**
     * Collapsible bar for one built-in category: a tappable title and, when open, each filtered
     * quote that is not recorded as deleted, shown with a remove icon.
     */
    @Composable
    fun CategoryBar(quotesList: List<String>, quotesCategory: QuoteCategories, searchQuery: String) {
        // The open state lives in composition, so it resets when the bar leaves composition or the
        // activity is recreated.
        val isOpened = remember { mutableStateOf(false) }
        val fontFamily = FontFamily(Font(R.font.neuemachina_regular))
        // Title colors invert with the open state: black on white when open, white on black when
        // closed.
        val titleTextColor = if (isOpened.value) Color.Black else Color.White
        val backgroundColor = if (isOpened.value) Color.White else Color.Black
        // Copied from quotesList only on the first composition. Later quotesList values passed in
        // by QuotesScreen are ignored, and deletions shrink this copy instead.
        val quotesCurrent = remember { mutableStateListOf(*quotesList.toTypedArray()) }
        // Keyed on searchQuery, so each new query builds a new derived state. Within one query,
        // derivedStateOf re-runs the filter whenever snapshot state read inside it changes.
        val quotesFiltered = remember(searchQuery) { derivedStateOf { CategoryBarFilteredQuotes(searchQuery, quotesCurrent)() } }

        // The click handler covers the whole column, so taps on the open list's quote text also
        // reach the toggle. Only the remove icons have a clickable of their own.
        Column(
            modifier = Modifier.clickable {
                CategoryBarToggle(isOpened, searchQuery)()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // the title
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor)
                    .border(width = 1.dp, color = Color.White)
                    .height(60.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // SpaceBetween pushes the title to the left edge and the open/close icon to the
                // right.
                Row (
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Spacer(modifier = Modifier.width(8.dp))
                        
                        // Category Title
                        Text(
                            text = quotesCategory.title,
                            modifier = Modifier.padding(8.dp),
                            color = titleTextColor,
                            fontSize = 24.sp,
                            fontFamily = fontFamily
                        )
                    }

                    // Open / Close Icon
                    Row(verticalAlignment = Alignment.Top) {
                        // The icon and its tint follow the open state, so the tint contrasts with
                        // the title background.
                        if (isOpened.value) {
                            Image(
                                painter = painterResource(id = R.drawable.opened_icon),
                                contentDescription = null,
                                modifier = Modifier.size(37.dp), // Set the size of the icon

                                colorFilter = ColorFilter.tint(Color.Black)
                            )
                        } else {
                            Image(
                                painter = painterResource(id = R.drawable.closed_icon),
                                contentDescription = null,
                                modifier = Modifier.size(37.dp), // Set the size of the icon

                                colorFilter = ColorFilter.tint(Color.White)
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                }
            }

            // Content of the category (when opened)
            if (searchQuery != "") {
                // A non-empty query forces the bar open so its matches are visible. This line only
                // ever sets true, so clearing the query leaves the bar open. The title colors were
                // read above, so they switch on the recomposition that this write schedules.
                isOpened.value = true
            }
            if (isOpened.value) {
                Spacer(modifier = Modifier.height(20.dp))
                // Separates the title from the first quote. Each visible quote adds its own
                // divider below.
                Divider(modifier = Modifier.fillMaxSize(0.87f), color = Color.White, thickness = 1.dp)


                // Filtered quotes are drawn in order. Each isQuoteDeleted call re-reads both the
                // raw file and the preferences.
                quotesFiltered.value.forEach { quote ->
                    if (!isQuoteDeleted(quote, quotesCategory)) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(vertical = 20.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Takes 87% of the width, leaving room for the 30dp remove icon on the
                            // right.
                            Text(
                                text = quote,
                                modifier = Modifier.fillMaxWidth(0.87f),
                                color = Color.White,
                                fontSize = 20.sp,
                                fontFamily = fontFamily
                            )
                            // The click handler is whatever CategoryBarDeleteQuote returns for
                            // this quote, list, activity, category and state list.
                            Image(
                                painter = painterResource(id = R.drawable.remove_icon),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(30.dp)
                                    .clickable(onClick = CategoryBarDeleteQuote(quote, quotesList, this@QuotesSetupActivity, quotesCategory, quotesCurrent)),

                                colorFilter = ColorFilter.tint(Color.White)
                            )
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        Divider(modifier = Modifier.fillMaxSize(0.87f), color = Color.White, thickness = 1.dp)
                    }
                }
            }
        }
    }


    /**
     * Same layout as CategoryBar, for the user's own quotes. Rows are hidden by checking the
     * stored custom set rather than line numbers.
     */
    @Composable
    fun CustomCategoryBar(quotesList: List<String>, quotesCategory: QuoteCategories, searchQuery: String) {
        val isOpened = remember { mutableStateOf(false) }
        val fontFamily = FontFamily(Font(R.font.neuemachina_regular))
        val titleTextColor = if (isOpened.value) Color.Black else Color.White
        val backgroundColor = if (isOpened.value) Color.White else Color.Black
        // Publishes the remembered list to the activity field on every composition, so the
        // deletion helper acts on the list this bar shows. If more than one custom bar were
        // composed, the field would hold the last one's list.
        quotesCurrentCustom = remember { mutableStateListOf(*quotesList.toTypedArray()) }
        // Filtering for the custom bar uses CustomCategoryBarFilteredQuotes with only the query, not the
        // quotesCurrent argument that CategoryBar passes. Entries that are no longer stored are
        // hidden by the isCustomQuoteDeleted check below.
        val quotesFiltered = remember(searchQuery) { derivedStateOf { CustomCategoryBarFilteredQuotes(searchQuery, this@QuotesSetupActivity)() } }
        // Passed to the delete handler, which opens the preferences file through it.
        val context = LocalContext.current

        Column(
            modifier = Modifier.clickable {
                // Unlike CategoryBar's toggle, this one receives no query.
                CustomCategoryBarToggle(isOpened)()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // the title
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor)
                    .border(width = 1.dp, color = Color.White)
                    .height(60.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Row (
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Spacer(modifier = Modifier.width(8.dp))

                        // Category Title
                        Text(
                            text = quotesCategory.title,
                            modifier = Modifier.padding(8.dp),
                            color = titleTextColor,
                            fontSize = 24.sp,
                            fontFamily = fontFamily
                        )
                    }

                    // Open / Close Icon
                    Row(verticalAlignment = Alignment.Top) {
                        if (isOpened.value) {
                            Image(
                                painter = painterResource(id = R.drawable.opened_icon),
                                contentDescription = null,
                                modifier = Modifier.size(37.dp), // Set the size of the icon

                                colorFilter = ColorFilter.tint(Color.Black)
                            )
                        } else {
                            Image(
                                painter = painterResource(id = R.drawable.closed_icon),
                                contentDescription = null,
                                modifier = Modifier.size(37.dp), // Set the size of the icon

                                colorFilter = ColorFilter.tint(Color.White)
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                }
            }

            // Content of the category (when opened)
            if (searchQuery != "") {
                // As in CategoryBar, any query opens the bar, and nothing in this method closes it
                // again.
                isOpened.value = true
            }
            if (isOpened.value) {
                Spacer(modifier = Modifier.height(20.dp))
                Divider(modifier = Modifier.fillMaxSize(0.87f), color = Color.White, thickness = 1.dp)


                // isCustomQuoteDeleted reads the stored set once per quote on every recomposition.
                quotesFiltered.value.forEach { quote ->
                    if (!isCustomQuoteDeleted(quote)) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(vertical = 20.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = quote,
                                modifier = Modifier.fillMaxWidth(0.87f),
                                color = Color.White,
                                fontSize = 20.sp,
                                fontFamily = fontFamily
                            )
                            // The remove icon's handler is built by CustomCategoryBarDeleteQuote
                            // from this quote, the activity and the context.
                            Image(
                                painter = painterResource(id = R.drawable.remove_icon),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(30.dp)
                                    .clickable(onClick = CustomCategoryBarDeleteQuote(quote, this@QuotesSetupActivity, context)),

                                colorFilter = ColorFilter.tint(Color.White)
                            )
                        }
                        Spacer(modifier = Modifier.height(10.dp))
                        Divider(modifier = Modifier.fillMaxSize(0.87f), color = Color.White, thickness = 1.dp)
                    }
                }
            }
        }
    }


    /**
     * Root screen: a search field, scrollable category bars, an add bar fixed at the bottom and
     * two dialogs, all driven by remembered state.
     */
    @Composable
    fun QuotesScreen() {
        val fontFamily = FontFamily(Font(R.font.neuemachina_regular))
        // Shared by every bar; each keystroke recomposes the bars with the new query.
        val searchText = remember { mutableStateOf("") }
        val showDialogAddCustom = remember { mutableStateOf(false) }
        val showDialogNotEntitled = remember { mutableStateOf(false) }
        // Text of the add dialog's field. It is kept outside the dialog so the dialog's buttons
        // can clear it when the dialog closes.
        val addUserSpellText = remember { mutableStateOf("") }
        val context = LocalContext.current
        // Snapshot of the stored custom quotes, taken on first composition and handed to the
        // confirm handler.
        val customQuotesListLoad = remember {
            mutableStateListOf(*loadCustomQuotes().toTypedArray())
        }

        // The Box stacks the add bar over the scrolling column. The 55dp bar plus the blank 55dp
        // box beneath it make up the 110dp that the column's bottom spacer reserves.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),  // Set the overall background to black
            contentAlignment = Alignment.TopStart // Align the entire content to the top-start
        ) {
            // Main content column
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Padding top
                Spacer(modifier = Modifier.height(40.dp))
                // Filtering follows every keystroke through searchText, so the Search key's
                // onSearch action is left empty.
                OutlinedTextField(
                    value = searchText.value,
                    onValueChange = { newText ->
                        searchText.value = newText
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    textStyle = TextStyle(
                        color = Color.White, // Set the font color to white
                        fontSize = 24.sp,
                        fontFamily = fontFamily
                    ),
                    placeholder = { Text(text = "search", fontFamily = fontFamily) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { }),
                    singleLine = true,

                    shape = RectangleShape, // Set the shape to rectangular
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        backgroundColor = Color.Black,
                        focusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                        unfocusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                        cursorColor = Color.White
                    )
                )

                // Quote categories (scrollable)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Category bars for each type
                    if (!SubscriptionManager.isProUser()) {
                        // Free tier: only DEFAULT_Q and CUSTOM_Q get bars. The spacer sits outside
                        // the inner checks, so every enum value adds 20dp, including OTHERS_Q and
                        // categories that draw no bar.
                        QuoteCategories.values().forEach { category ->
                            if (category != QuoteCategories.OTHERS_Q) {
                                if (category == QuoteCategories.DEFAULT_Q) {
                                    // Each recomposition reloads the file and the stored set for
                                    // these arguments, but the bars keep the lists they remembered
                                    // on first composition.
                                    CategoryBar(loadQuotes(category), category, searchText.value)
                                } else if (category == QuoteCategories.CUSTOM_Q) {
                                    CustomCategoryBar(loadCustomQuotes(), category, searchText.value)
                                }
                            }
                            Spacer(modifier = Modifier.height(20.dp))
                        }
                    } else {
                        // Pro tier: every category except OTHERS_Q gets a bar. CUSTOM_Q uses the
                        // preference-backed bar and the rest read raw resources. Here a spacer
                        // follows only the bars that are drawn.
                        QuoteCategories.values().forEach { category ->
                            if (category != QuoteCategories.OTHERS_Q) {
                                if (category != QuoteCategories.CUSTOM_Q) {
                                    CategoryBar(loadQuotes(category), category, searchText.value)
                                } else {
                                    CustomCategoryBar(loadCustomQuotes(), category, searchText.value)
                                }
                                Spacer(modifier = Modifier.height(20.dp))
                            }
                        }
                    }

                    // Padding at the bottom so the last category is not covered by the "add quote" bar
                    Spacer(modifier = Modifier.height(110.dp))
                }

            }


            // "add quote" bar
            Column(
                modifier = Modifier.align(Alignment.BottomCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // "add quote" bar
                Box(
                    modifier = Modifier.fillMaxWidth(0.9f)
                        .height(55.dp)
                        .border(width = 2.dp, color = Color.White)
                        .background(Color.Black)
                        .clickable {
                            // Pro status is checked at tap time, and non-pro users get the
                            // not-entitled dialog instead of the add dialog.
                            if (SubscriptionManager.isProUser()) {
                                showDialogAddCustom.value = true
                            } else {
                                showDialogNotEntitled.value = true
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label and icon are centered together inside the bar, which is 90% of
                        // the screen width.
                        Text(
                            text = "add quote",
                            color = Color.White,
                            fontSize = 30.sp,
                            fontFamily = fontFamily
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                        Image(
                            painter = painterResource(id = R.drawable.add_icon),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp), // Set the size of the icon

                            colorFilter = ColorFilter.tint(Color.White)
                        )
                    }
                }
                // Padding bottom
                Box(
                    modifier = Modifier.fillMaxWidth(0.9f)
                        .height(55.dp)
                )
            }
        }

        // The confirm button saves non-blank text to preferences and appends it to the lists, then
        // clears addUserSpellText like cancel and dismiss, so the next dialog opens empty.
        if (showDialogAddCustom.value) {
            // The name is fully qualified because the imported AlertDialog is the material one
            // used by ShowNotEntitledDialog. This one is the material3 version, which takes
            // containerColor.
            androidx.compose.material3.AlertDialog(
                onDismissRequest = QuotesScreenDismiss(showDialogAddCustom, addUserSpellText),
                confirmButton = {
                    Button(
                        onClick = QuotesScreenConfirm(this, customQuotesListLoad, context, addUserSpellText, showDialogAddCustom),
                        shape = RoundedCornerShape(size = 0.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White, // Set the background color
                            contentColor = Color.White // Set the text color
                        ),
                        content = { QuotesScreenConfirmLabel(fontFamily)(this) }
                    ) },
                dismissButton = { QuotesScreenCancelButton(showDialogAddCustom, addUserSpellText, fontFamily)() },
                text = {
                    OutlinedTextField(
                        value = addUserSpellText.value,
                        onValueChange = { addUserSpellText.value = it },
                        textStyle = TextStyle(color = Color.White, fontSize = 20.sp, fontFamily = fontFamily),
                        placeholder = { Text(text = "quote", fontFamily = fontFamily) },
                        shape = RectangleShape
                    ) },
                containerColor = Color.Black,
                // The window takes the dialog's own width. A wrap-content window is measured at two
                // widths each frame when the field does not fit the platform's 320dp, and the focused
                // field asks for another frame on every measure, so the dialog never settled.
                properties = DialogProperties(usePlatformDefaultWidth = false)
            )
        }

        // Closing sets the flag to false, which removes the dialog on the next recomposition.
        if (showDialogNotEntitled.value) {
            ShowNotEntitledDialog() { showDialogNotEntitled.value = false }
        }
    }


    /**
     * Minimal material dialog. Both the OK button and a dismissal outside it call onDismiss, so
     * only the caller decides how the dialog closes.
     */
    @Composable
    fun ShowNotEntitledDialog(onDismiss: () -> Unit) {
        val fontFamily = FontFamily(Font(R.font.neuemachina_regular))
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(onClick = onDismiss) {
                    Text(text = "OK", fontFamily = fontFamily)
                }
            },
            text = { Text(text = "Not entitled", fontFamily = fontFamily) }
        )

    }


    /**
     * Load the current custom quotes. This contains a list that contains strings.
     *
     * @return a list of custom quotes saved in SharedPreferences.
     */
    private fun loadCustomQuotes(): List<String> {
        // Reads the whole custom set; a missing key yields emptySet.
        val customQuotesSet = sharedPreferences.getStringSet("custom_quotes", emptySet())
        // A string set has no order of its own, so the list follows the set's iteration order and
        // holds no duplicates. The elvis branch covers a null that comes through the platform
        // type.
        return customQuotesSet?.toList() ?: emptyList()
    }



    /**
     * Remove a quote from the custom list of saved quotes on the users phone.
     *
     * @param context the context.
     * @param quoteToRemove the quote to remove.
     */
    private fun removeCustomQuote(context: Context, quoteToRemove: String) {
        // Opens the same "quotes" file as the activity field, through the given context.
        val sharedPreferences = context.getSharedPreferences("quotes", Context.MODE_PRIVATE)
        // The set is copied because the one returned by getStringSet must not be changed in place.
        // A missing key yields an empty LinkedHashSet.
        val sharedQuoteList = sharedPreferences.getStringSet("custom_quotes", LinkedHashSet())?.toMutableSet()
        sharedQuoteList?.let {
            val removed = sharedQuoteList.remove(quoteToRemove)
            // Writes only when the quote was present, so removing an unknown quote leaves the
            // preferences untouched.
            if (removed) {
                with(sharedPreferences.edit()) {
                    putStringSet("custom_quotes", sharedQuoteList)
                    apply()
                }

            }
        }
    }


    /**
     * Check if a quote was deleted from the custom list.
     *
     * @param quote the quote to check.
     * @return true when the quote is deleted.
     */
    private fun isCustomQuoteDeleted(quote: String): Boolean {
        // A quote counts as deleted once it is missing from the stored set. Removing it from
        // preferences therefore hides it even while a UI list still holds it.
        return !loadCustomQuotes().contains(quote) // return true if quote not in the current list
    }


    /**
     * Add a quote to the custom list of quotes on the users phone.
     *
     * @param context the context.
     * @param newQuote the quote to add.
     */
    fun addCustomQuote(context: Context, newQuote: String) {
        // Public so the add dialog's confirm path can call it. It writes through the given context
        // to the same "quotes" file.
        val sharedPreferences = context.getSharedPreferences("quotes", Context.MODE_PRIVATE)
        val sharedQuoteList = sharedPreferences.getStringSet("custom_quotes", LinkedHashSet())?.toMutableSet()
        sharedQuoteList?.let {
            // Adding a quote that is already stored changes nothing, because the set keeps one
            // copy; the set is still written back.
            it.add(newQuote)
            with(sharedPreferences.edit()) {
                putStringSet("custom_quotes", it)
                apply()
            }
        }
    }
}

/*
 * Shows a full-screen black list of installed apps that can be launched, leaving out the package
 * "com.dorlerio". Each app has a search-filtered name and a checkbox, and the checkbox state
 * persists across runs. onCreate hands Compose to MyApp, which scans the installed apps once and
 * passes the result to AppList. AppList seeds an in-memory state map from the stored set of
 * checked package names and updates both the map and the stored set on each toggle. Reads and
 * writes share the preferences file "checkbox_states" under the key "checked_apps".
 */
package com.dorlerio

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ContentAlpha
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AppListActivity : AppCompatActivity() {

    /**
     * Package name is the key for both the on-screen checkbox map and the persisted set, and the
     * label is used only for display and search.
     */
    data class InstalledApp(
        val appName: String,
        val packageName: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MyApp() }
    }

    /**
     * Keeps the order that getInstalledApplications returns, without sorting, and returns an empty
     * list when no app qualifies.
     */
    private fun getInstalledApps(context: Context): List<InstalledApp> {
        val packageManager = context.packageManager
        val apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val installedApps = mutableListOf<InstalledApp>()

        for (app in apps) {
            // Packages with no launcher entry return a null launch intent and are dropped, as is
            // this app's own package.
            if (packageManager.getLaunchIntentForPackage(app.packageName) != null &&
                app.packageName != "com.dorlerio"
            ) {
                // The label is a CharSequence, so it is turned into a String for the
                // case-insensitive substring search in AppList.
                val appName = app.loadLabel(packageManager).toString()
                val packageName = app.packageName
                installedApps.add(InstalledApp(appName, packageName))
            }
        }

        return installedApps
    }

    @Composable
    fun MyApp() {
        val context = LocalContext.current
        // Caching with remember means the package scan runs on first composition, not again on
        // each keystroke that recomposes the screen.
        val apps = remember { getInstalledApps(context) }
        AppList(apps)
    }

    /**
     * A missing file or key yields an empty set, so every checkbox starts unchecked.
     */
    private fun getSavedCheckboxStates(context: Context): Set<String> {
        val sharedPref = context.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)
        return sharedPref.getStringSet("checked_apps", emptySet()) ?: emptySet()
    }


    /**
     * Works as read-modify-write: the stored set is copied into a new mutable set before changing
     * it, so the set handed back by getStringSet is not edited in place. Adding a name already
     * present or removing an absent one leaves the set unchanged.
     */
    fun saveCheckboxState(context: Context, packageName: String, isChecked: Boolean) {
        val sharedPref = context.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()

        val checkedApps = sharedPref.getStringSet("checked_apps", emptySet())?.toMutableSet() ?: mutableSetOf()

        if (isChecked) {
            checkedApps.add(packageName)
        } else {
            checkedApps.remove(packageName)
        }

        editor.putStringSet("checked_apps", checkedApps)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read in this process sees the new set.
        editor.apply()
    }



    @Composable
    fun AppList(apps: List<InstalledApp>) {
        val neuemachina = FontFamily(Font(R.font.neuemachina_regular))
        val context = LocalContext.current
        // This value is read on every recomposition but only used by the remember initializer
        // below, so later changes to the stored set do not reseed the map.
        val savedCheckboxStates = getSavedCheckboxStates(context).toMutableSet()
        val checkboxStates = remember {
            // For apps A and B with stored set {B}, the map becomes {A=false, B=true}. If two
            // entries shared a package name, the later one would win.
            mutableStateMapOf(*apps.map { it.packageName to savedCheckboxStates.contains(it.packageName) }.toTypedArray())
        }

        var searchQuery by remember { mutableStateOf("") }

        // Matching is a case-insensitive substring test on the label, so "cam" keeps "Camera". An
        // empty query shows the full list, and the filter is recomputed on each recomposition.
        val filteredApps = if (searchQuery.isNotEmpty()) {
            apps.filter { app ->
                app.appName.contains(searchQuery, ignoreCase = true)
            }
        } else {
            apps
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            Column {
                Spacer(modifier = Modifier.height(40.dp))
                // Each edit sets searchQuery, which recomposes AppList and refilters the rows
                // below.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 20.sp,
                        fontFamily = neuemachina
                    ),
                    placeholder = {
                        Text(
                            "Search",
                            color = Color.Gray,
                            fontSize = 20.sp,
                            fontFamily = neuemachina
                        )
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            // The list already filters while typing
                        }
                    ),
                    singleLine = true,
                    shape = RectangleShape,
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        backgroundColor = Color.Black,
                        cursorColor = Color.White,
                        focusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                        unfocusedBorderColor = Color.White.copy(alpha = ContentAlpha.high)
                    )
                )


                // Only visible rows are composed, so long app lists stay cheap to scroll.
                LazyColumn {
                    items(filteredApps) { app ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(20.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = app.appName,
                                color = Color.White,
                                fontSize = 20.sp,
                                fontFamily = neuemachina
                            )

                            // A package missing from the map shows as unchecked. The map is
                            // written first so the row redraws, then the change is persisted for
                            // the next launch.
                            Checkbox(
                                checked = checkboxStates[app.packageName] ?: false,
                                onCheckedChange = {
                                    checkboxStates[app.packageName] = it
                                    saveCheckboxState(context, app.packageName, it)
                                },
                                colors = CheckboxDefaults.colors(
                                    checkedColor = Color.White,
                                    uncheckedColor = Color.White,
                                    checkmarkColor = Color.Black
                                )
                            )
                        }
                    }
                }
            }
        }
    }

}

/*
 * The main screen: a Download tab (link field, lookup result with its qualities, downloads in
 * flight, failed ones and recent saves) and a Library tab, under one bottom bar, with the
 * overflow menu, the accounts dialog, the update dialogs and the snackbar for toasts. The fixed
 * pieces come from ComposableSingletonsMainActivity; the list rows from the HomeScreen* and
 * Nested* item classes.
 */
package com.garnevel.app

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.app.ComposableSingletonsMainActivity as Pieces

private val itemId: (Any?) -> Any? = { (it as DownloadItem).id }

@Composable
fun Screen(vm: MainViewModel) {
    val downloads by vm.downloads.collectAsStateWithLifecycle()
    val toast by vm.toast.collectAsStateWithLifecycle()
    val remote by vm.remote.collectAsStateWithLifecycle()
    val unseen by vm.unseen.collectAsStateWithLifecycle()
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }

    LaunchedEffect(toast) {
        val text = toast ?: return@LaunchedEffect
        // Cleared once shown: clearing first would restart this effect and cancel the snackbar.
        snackbar.showSnackbar(text)
        vm.toastShown()
    }
    // A finished download is announced with a way to the Library.
    LaunchedEffect(vm) {
        vm.saved.collect { d ->
            if (snackbar.showSnackbar("Saved: ${d.title}", actionLabel = "Library") == SnackbarResult.ActionPerformed) tab = 1
        }
    }
    if (tab == 1) LaunchedEffect(unseen) { vm.libraryOpened() }
    remote?.let { UpdateDialogs(it) }

    Scaffold(
        containerColor = Bg,
        snackbarHost = { SnackbarHost(snackbar, snackbar = Pieces.snackbar) },
        bottomBar = {
            NavigationBar(containerColor = Surface1) {
                NavigationBarItem(
                    selected = tab == 0, onClick = { tab = 0 },
                    icon = Pieces.downloadTabIcon, label = Pieces.downloadTabLabel,
                )
                NavigationBarItem(
                    selected = tab == 1, onClick = { tab = 1 },
                    icon = {
                        BadgedBox(
                            badge = { if (unseen > 0) androidx.compose.material3.Badge { Text("$unseen") } },
                            content = Pieces.libraryTabIcon,
                        )
                    },
                    label = Pieces.libraryTabLabel,
                )
            }
        },
    ) { padding ->
        val inner = PaddingValues(
            start = 16.dp, end = 16.dp,
            top = padding.calculateTopPadding() + 12.dp, bottom = padding.calculateBottomPadding() + 12.dp,
        )
        if (tab == 0) {
            HomeScreen(vm, downloads, remote, inner)
        } else {
            LibraryScreen(
                downloads = downloads,
                adSlot = remote?.ads?.get("library"),
                contentPadding = inner,
                onCancel = vm::cancel,
                onRetry = vm::retry,
                onRemove = vm::remove,
                onDelete = vm::deleteFromPhone,
                onDownloadAgain = { vm.downloadAgain(it); tab = 0 },
                onClearFailed = vm::clearFailed,
                onGoDownload = { tab = 0 },
            )
        }
    }
}

@Composable
private fun HomeScreen(vm: MainViewModel, downloads: List<DownloadItem>, remote: RemoteConfig?, padding: PaddingValues) {
    val url by vm.url.collectAsStateWithLifecycle()
    val lookup by vm.lookup.collectAsStateWithLifecycle()
    val engine by vm.engine.collectAsStateWithLifecycle()
    val clip by vm.clipSuggestion.collectAsStateWithLifecycle()
    val lastQuality by vm.lastQuality.collectAsStateWithLifecycle()
    val updating = Updater.state.collectAsStateWithLifecycle().value != UpdateState.Idle
    val active = downloads.filter { it.active }
    val failed = downloads.filter { it.status == DownloadStatus.FAILED || it.status == DownloadStatus.CANCELED }
    val recent = downloads.filter { it.done }.take(10)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = padding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "top") { TopRow(vm) }
        remote?.announcement?.let { text -> item(key = "announcement") { InfoCard(text) } }
        // Once Update now in the dialog has started the update, its progress and install step.
        remote?.update?.takeIf { updating }?.let { u ->
            item(key = "update") { Card(18) { UpdateAction(u, Modifier.padding(16.dp)) } }
        }
        when (engine) {
            EngineState.Starting -> item(key = "engine", content = Pieces.engineStartingCard)
            is EngineState.Failed -> item(key = "engine", content = Pieces.engineFailedCard)
            else -> Unit
        }
        item(key = "link") {
            Card(20) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = url,
                        onValueChange = { vm.url.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = Pieces.linkPlaceholder,
                        leadingIcon = Pieces.linkIcon,
                        trailingIcon = if (url.isEmpty()) null else {
                            { IconButton(onClick = ClearAction(vm), content = Pieces.clearLinkIcon) }
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { vm.lookUp() }),
                        shape = RoundedCornerShape(14.dp),
                    )
                    Button(
                        onClick = LookUpAction(vm),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = lookup != LookupState.Loading,
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Look up", fontWeight = FontWeight.SemiBold) }
                }
            }
        }
        clip?.let { link ->
            item(key = "clip") {
                Card(18) {
                    Row(Modifier.padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Copied link", fontSize = 12.sp, color = Muted)
                            Text(link, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        TextButton(onClick = UseClipAction(vm)) { Text("Use", color = VioletSoft) }
                        IconButton(onClick = DismissClipAction(vm), content = Pieces.dismissClipIcon)
                    }
                }
            }
        }
        when (val l = lookup) {
            LookupState.Loading -> item(key = "lookup", content = Pieces.lookupLoadingCard)
            is LookupState.Error -> item(key = "lookup") { InfoCard(l.message, isError = true) }
            is LookupState.Ready -> item(key = "lookup") { LookupResult(vm, l, lastQuality) }
            LookupState.Idle -> Unit
        }
        remote?.ads?.get("home")?.let { ad -> item(key = "ad") { AdSlotView(ad) } }
        if (active.isNotEmpty()) {
            item(key = "h-active") { SectionHeader("Downloading now", "${active.size}") }
            val key = HomeScreenActiveKeyLookup(itemId, active)
            items(
                active.size,
                key = { key(it)!! },
                contentType = HomeScreenActiveContentTypeLookup(HomeScreenActiveNullContentType, active),
                itemContent = { HomeScreenActiveItemContent(active, vm)(this, it) },
            )
        }
        if (failed.isNotEmpty()) {
            item(key = "h-failed") {
                SectionHeader("Didn't finish", "${failed.size}") {
                    TextButton(onClick = vm::clearFailed) { Text("Clear", color = Muted) }
                }
            }
            val key = HomeScreenFailedKeyLookup(itemId, failed)
            items(
                failed.size,
                key = { key(it)!! },
                contentType = HomeScreenFailedContentTypeLookup(HomeScreenFailedNullContentType, failed),
                itemContent = { HomeScreenFailedItemContent(failed, vm)(this, it) },
            )
        }
        if (recent.isNotEmpty()) {
            item(key = "h-recent") { SectionHeader("Recent") }
            item(key = "recent") {
                val key = NestedKeyLookup(itemId, recent)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(
                        recent.size,
                        key = { key(it)!! },
                        contentType = NestedContentTypeLookup(NestedNullContentType, recent),
                        itemContent = { NestedRecentItemContent(recent)(this, it) },
                    )
                }
            }
        }
        if (lookup == LookupState.Idle) item(key = "howto", content = Pieces.howToItem)
    }
}

/** App name and the overflow menu: Update engine, Accounts (optional), More free tools. */
@Composable
private fun TopRow(vm: MainViewModel) {
    val ctx = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    var accounts by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(ctx.getString(R.string.app_name), fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Box {
            IconButton(onClick = { menu = true }, content = Pieces.menuIcon)
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = Surface2) {
                DropdownMenuItem(
                    text = { Text("Update engine") },
                    leadingIcon = Pieces.updateEngineIcon,
                    onClick = { menu = false; UpdateEngineAction(vm)() },
                )
                DropdownMenuItem(
                    text = Pieces.accountsMenuLabel,
                    leadingIcon = Pieces.accountsMenuIcon,
                    onClick = { menu = false; accounts = true },
                )
                DropdownMenuItem(
                    text = Pieces.moreToolsMenuLabel,
                    leadingIcon = Pieces.moreToolsMenuIcon,
                    onClick = { menu = false; openLink(ctx, "https://app.example") },
                )
            }
        }
    }
    if (accounts) Accounts(vm) { accounts = false }
}

/** Sign in or out of each Site; signing in opens LoginActivity, and its OK re-checks the link. */
@Composable
private fun Accounts(vm: MainViewModel, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Bumped after each sign-in or sign-out so the rows read the saved state again.
    var changes by remember { mutableIntStateOf(0) }
    val login = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        changes++
        if (it.resultCode == Activity.RESULT_OK) vm.onSignedIn()
    }
    AlertDialog(
        onDismissRequest = onDone,
        containerColor = Surface1,
        title = Pieces.accountsDialogTitle,
        text = {
            Column {
                Site.entries.forEach { site ->
                    val signedIn = changes >= 0 && SiteLogin.isSignedIn(ctx, site)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(site.label, modifier = Modifier.weight(1f))
                        if (signedIn) {
                            TextButton(onClick = { vm.signOut(site); changes++ }, content = Pieces.signOutLabel)
                        } else {
                            TextButton(onClick = { login.launch(LoginActivity.intent(ctx, site)) }, content = Pieces.signInLabel)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDone, content = Pieces.doneLabel) },
    )
}

/** Thumbnail, title, uploader, duration and one row per quality; a row queues that download. */
@Composable
private fun LookupResult(vm: MainViewModel, ready: LookupState.Ready, lastQuality: String?) {
    val info = ready.info
    Card(20) {
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Surface2)) {
                ready.thumb?.let {
                    Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                formatDuration(info.durationSec)?.let {
                    Badge(it, Modifier.align(Alignment.BottomEnd).padding(8.dp))
                }
            }
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(info.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlatformDot(platformOf(info.url))
                    info.uploader?.let { Text(" · $it", color = Muted, fontSize = 11.sp, maxLines = 1) }
                }
                info.options.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Surface2)
                            .clickable { vm.download(info, option, ready.thumb) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(option.label, fontWeight = FontWeight.SemiBold)
                        option.tag?.let { Spacer(Modifier.width(8.dp)); Badge(it, backgroundColor = Surface3, textColor = VioletSoft) }
                        if (option.id == lastQuality) {
                            Spacer(Modifier.width(8.dp))
                            Badge("Last used", backgroundColor = Violet)
                        }
                        Spacer(Modifier.weight(1f))
                        Icon(if (option.audio) AppIcons.music else AppIcons.download, "Download ${option.label}", tint = VioletSoft)
                    }
                }
            }
        }
    }
    vm.remote.value?.ads?.get("result")?.let { Spacer(Modifier.size(12.dp)); AdSlotView(it) }
}

@Composable
fun InfoCard(text: String, busy: Boolean = false, isError: Boolean = false) {
    Card(18) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(18.dp), color = VioletSoft, strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
            }
            Text(text, color = if (isError) Danger else Muted, fontSize = 14.sp)
        }
    }
}

@Composable
fun HowTo() {
    Card(20) { Pieces.howToPanel() }
}

@Composable
fun Step(number: String, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(26.dp).clip(RoundedCornerShape(50)).background(BrandGradient), contentAlignment = Alignment.Center) {
            Text(number, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Text(text, fontSize = 14.sp)
    }
}

/** A recent save: its thumbnail and title; a tap plays it. */
@Composable
fun RecentTile(d: DownloadItem) {
    val ctx = LocalContext.current
    Column(
        Modifier.width(150.dp).clip(RoundedCornerShape(14.dp)).background(Surface1)
            .clickable { d.savedUri?.let { openMedia(ctx, it, d.mime) } },
    ) {
        ItemThumb(d, Modifier.fillMaxWidth().aspectRatio(1.6f))
        Text(
            d.title, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(8.dp),
        )
    }
}

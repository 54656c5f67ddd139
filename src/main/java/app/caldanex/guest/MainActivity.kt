/*
 * Hosts the guest ordering app: the activity only draws edge to edge and installs AppRoot, which
 * holds every piece of screen state in remembered Compose state. AppRoot picks one main screen
 * from that state (confirmation, menu, load error or spinner) and layers the options, cart and
 * help sheets, a progress overlay and an error dialog over it. Menu taps go through addToCart or
 * the options sheet. Checkout launches payWithPaymentSheet, which hands off to present, and the
 * payment sheet's result callback turns the saved pending params into a confirmation, back into
 * the cart, or into an error.
 */
package app.caldanex.guest

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.caldanex.core.Api
import app.caldanex.core.CartLine
import app.caldanex.core.GuestToken
import app.caldanex.core.Menu
import app.caldanex.core.MenuItem
import app.caldanex.core.MenuModifier
import app.caldanex.core.OrderCreated
import app.caldanex.core.OrderTotals
import app.caldanex.core.PaymentSheetParams
import app.caldanex.core.usd
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.rememberPaymentSheet
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { AppRoot() }
    }
}

// App flow: fetch the venue menu by QR -> build a cart (with modifiers) ->
// cart sheet -> create order -> Stripe PaymentSheet -> confirmed.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot() {
    // Lane QR code.
    val qr = "8e599d03-2b6f-4464-8b5e-2980a8c278ec"

    val scope = rememberCoroutineScope()
    // Read here because GuestToken.get and present need a Context, and composition locals can only
    // be read during composition, not inside the click handler.
    val context = LocalContext.current

    var menu by remember { mutableStateOf<Menu?>(null) }
    // errorState, configItem, payingState and pendingState are kept as State objects as well as
    // delegates so ItemSheetContent, payWithPaymentSheet and present can write them from outside
    // this function.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // A snapshot list, so adding, replacing or clearing lines recomposes the count, subtotal and
    // the sheets that read it.
    val cart = remember { mutableStateListOf<CartLine>() }
    val configItem = remember { mutableStateOf<MenuItem?>(null) }
    var selectedItem by configItem
    var showCart by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }

    // Becomes non-null once payment completes and then takes over the whole screen with the
    // confirmation.
    var created by remember { mutableStateOf<OrderCreated?>(null) }
    val payingState = remember { mutableStateOf(false) }
    var paying by payingState
    // Params of the payment sheet currently shown; present sets them just before presenting so the
    // result callback can still read the order id, ref and total.
    val pendingState = remember { mutableStateOf<PaymentSheetParams?>(null) }
    var pending by pendingState

    // Every result clears paying, which removes the overlay, and clears pending.
    val paymentSheet = rememberPaymentSheet { result ->
        paying = false
        // Canceled reopens the cart sheet so the guest can try again; Failed shows the exception
        // message, or a fixed text when it has none.
        when (result) {
            is PaymentSheetResult.Completed -> {
                val p = pending
                // Only the total comes from the params, and the other three OrderTotals values are
                // zero; the cart is not cleared here but when the confirmation is dismissed.
                if (p != null) created = OrderCreated(p.orderId, p.orderRef, OrderTotals(0, 0, 0, p.totalCents))
                pending = null
            }
            is PaymentSheetResult.Canceled -> { pending = null; showCart = true }
            is PaymentSheetResult.Failed -> { error = result.error.localizedMessage ?: "Payment failed"; pending = null }
        }
    }

    // Load the menu for the lane when the app opens.
    LaunchedEffect(Unit) {
        // Runs once when AppRoot enters composition; on failure the exception message becomes the
        // error, and while neither menu nor error is set the spinner branch shows.
        runCatching { Api.menu(qr) }
            .onSuccess { menu = it }
            .onFailure { error = it.message }
    }

    // Recomputed on each recomposition: count sums quantities, so lines with qty 2 and 1 give 3,
    // and subtotal sums each line's lineCents.
    val count = cart.sumOf { it.qty }
    val subtotal = cart.sumOf { it.lineCents }

    when {
        // Branch order matters: a confirmation wins over the menu, and a loaded menu wins over an
        // error, so a checkout error after loading appears as the dialog below instead of
        // replacing the menu. Dismissing the confirmation clears the cart and falls back to the
        // menu.
        created != null -> ConfirmationScreen(menu, created!!) { created = null; cart.clear() }
        menu != null -> Box(Modifier.fillMaxSize()) {
            // Items with no modifier groups go straight into the cart as one unit with no note;
            // others open the options sheet by setting selectedItem.
            MenuScreen(
                menu = menu!!,
                cart = cart,
                count = count,
                subtotal = subtotal,
                onItem = { m ->
                    if (m.modifierGroups.isEmpty()) addToCart(cart, m, emptyList(), null)
                    else selectedItem = m
                },
                onViewCart = { showCart = true },
                onHelp = { showHelp = true },
            )
        }
        // Reached only when no menu has loaded and an error is set.
        error != null -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Couldn’t load the menu", color = LT.text, fontWeight = FontWeight.Bold)
            Text(error!!, color = LT.dim, fontSize = 13.sp)
        }
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = LT.accent)
        }
    }

    // Item options sheet (modifiers)
    if (selectedItem != null) {
        // Dismissing clears selectedItem, which removes the sheet; ItemSheetContent clears it too
        // after adding, so both paths close it.
        ModalBottomSheet(onDismissRequest = { selectedItem = null }, containerColor = LT.surface) {
            selectedItem?.let { m ->
                ItemSheetContent(configItem, cart)
            }
        }
    }

    // Cart + checkout sheet
    if (showCart) {
        // Checkout hides this sheet and turns on the overlay before the request starts; the cart
        // lines stay as they are.
        ModalBottomSheet(onDismissRequest = { showCart = false }, containerColor = LT.surface) {
            CartSheet(
                cart = cart,
                onCheckout = { tipCents, firstName ->
                    showCart = false
                    paying = true
                    val token = GuestToken.get(context)
                    scope.launch {
                        // The passed state objects let it clear paying and set error on failure,
                        // while present sets pending on success.
                        payWithPaymentSheet(qr, cart, tipCents, firstName, token, context, paymentSheet, pendingState, payingState, errorState)
                    }
                },
            )
        }
    }

    // Shown from checkout until the payment sheet returns a result or the params request fails,
    // dimming the main screen behind a spinner.
    if (paying) {
        Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = LT.accent)
        }
    }

    // Shown only once a menu exists; before that, the full-screen error branch shows the message.
    if (error != null && menu != null) {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            title = { Text("Something went wrong") },
            text = { Text(error!!, color = LT.dim) },
            containerColor = LT.surface,
        )
    }

    if (showHelp) {
        ModalBottomSheet(onDismissRequest = { showHelp = false }, containerColor = LT.surface) {
            // Falls back to a generic spot text while no menu has loaded.
            AssistanceSheet(qr, menu?.target ?: "your spot")
        }
    }
}

/**
 * Adds one unit of item m with the chosen modifiers and note, merging it into an existing line
 * when all of them match.
 */
fun addToCart(cart: SnapshotStateList<CartLine>, m: MenuItem, modifierIds: List<String>, note: String?) {
    // Ids resolve to the item's own modifiers.
    val mods = m.modifierGroups.flatMap { it.modifiers }.filter { it.id in modifierIds }
    // A line's identity is the item id plus an unordered set of modifier ids, so choosing [x, y]
    // and then [y, x] for the same item and note gives one line with qty 2; ids not found in the
    // item's groups are dropped before this.
    val key = m.id to mods.map { it.id }.toSet()
    // The note must match too, so the same item and modifiers with a null note and a written note
    // become two lines.
    val idx = cart.indexOfFirst { it.item.id to it.modifiers.map { x -> x.id }.toSet() == key && it.note == note }
    // The line is replaced with a copy instead of changed in place, so the snapshot list records
    // the change and readers recompose.
    if (idx >= 0) cart[idx] = cart[idx].copy(qty = cart[idx].qty + 1)
    else cart.add(CartLine(m, 1, note, mods))
}

/**
 * Sets up the payment library with the publishable key and customer from params, stores params in
 * pending, then shows the sheet for the payment intent. The result arrives in AppRoot's
 * rememberPaymentSheet callback.
 */
fun present(context: Context, sheet: PaymentSheet, pending: MutableState<PaymentSheetParams?>, params: PaymentSheetParams) {
    // Initialised on each call with the key from params, so each payment uses the key the server
    // returned for it.
    PaymentConfiguration.init(context, params.publishableKey)
    val merchantName = "Pinfall"
    val builder = PaymentSheet.Configuration.Builder(merchantName)
        .customer(PaymentSheet.CustomerConfiguration(params.customerId, params.ephemeralKeySecret))
    if (merchantName.isNotEmpty()) {
        // Google Pay is configured for the test environment with country US.
        builder.googlePay(PaymentSheet.GooglePayConfiguration(PaymentSheet.GooglePayConfiguration.Environment.Test, "US"))
    }
    val configuration = builder.build()
    // Must be set before presenting, because the result callback reads pending to build the
    // confirmation.
    pending.value = params
    sheet.presentWithPaymentIntent(params.paymentIntentClientSecret, configuration)
}

/**
 * Stateless menu screen with a venue header, the category list, a help button and, while the cart
 * has items, a View order bar showing count and subtotal; every action goes back through the
 * callbacks.
 */
@Composable
fun MenuScreen(
    menu: Menu,
    cart: List<CartLine>,
    count: Int,
    subtotal: Int,
    onItem: (MenuItem) -> Unit,
    onViewCart: () -> Unit,
    onHelp: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 680.dp).fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(LT.bg).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(30.dp).background(LT.accent, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                    Text("L", color = LT.accentInk, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(menu.venueName, color = LT.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("\uD83D\uDCCD ${menu.target} · Order to your spot", color = LT.dim, fontSize = 12.sp)
                }
            }
            HorizontalDivider(color = LT.line)
            // Bottom padding grows from 24dp to 96dp while the cart bar shows, so the last item
            // can scroll clear of the 56dp bar and its padding.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = if (count > 0) 96.dp else 24.dp),
            ) {
                menu.categories.forEach { category ->
                    item {
                        CategoryHeader(category)
                    }
                    // Rows are keyed by MenuItem id, and lazy-list keys must be unique across the
                    // whole list, so an id repeated in two categories fails at runtime; the
                    // content type is always null.
                    items(category.items.size, IndexedKey({ (it as MenuItem).id }, category.items), IndexedContentType(NullContentType, category.items)) { index ->
                        MenuItemSlot(category.items, index, onItem)
                    }
                }
            }
        }
        // Lifted 72dp while the cart bar shows so the two buttons don't overlap.
        ExtendedFloatingActionButton(
            onClick = onHelp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).padding(bottom = if (count > 0) 72.dp else 0.dp),
            containerColor = LT.surface2,
            contentColor = LT.text,
        ) {
            Text("Need help?")
        }
        // The bar appears only while the cart holds at least one unit.
        if (count > 0) {
            Button(
                onClick = onViewCart,
                modifier = Modifier.align(Alignment.BottomCenter).widthIn(max = 680.dp).fillMaxWidth().padding(16.dp).height(56.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LT.accent, contentColor = LT.accentInk),
            ) {
                Text(count.toString(), fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("View order", fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
                Text(usd(subtotal), fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * One tappable card per item showing name, optional description, price formatted by usd, and a
 * plus icon; the whole surface triggers onClick.
 */
@Composable
fun ItemRow(item: MenuItem, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = LT.surface,
        border = BorderStroke(1.dp, LT.line),
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.name, color = LT.text, fontWeight = FontWeight.SemiBold)
                item.description?.let { Text(it, color = LT.dim, fontSize = 13.sp) }
                Spacer(Modifier.height(4.dp))
                Text(usd(item.priceCents), color = LT.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Box(Modifier.size(38.dp).background(LT.surface2, CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Add, contentDescription = "Add", tint = LT.text)
            }
        }
    }
}

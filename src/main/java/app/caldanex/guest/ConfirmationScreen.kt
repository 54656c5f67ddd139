package app.caldanex.guest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.caldanex.core.Menu
import app.caldanex.core.OrderCreated
import app.caldanex.core.usd

@Composable
fun ConfirmationScreen(menu: Menu?, created: OrderCreated, onDone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Order confirmed", color = LT.good, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Order ${created.orderRef}", color = LT.text, fontSize = 17.sp)
        Text("Paid ${usd(created.totals.total)}", color = LT.text)
        Text("We'll bring it to ${menu?.target ?: "your spot"}", color = LT.dim, fontSize = 13.sp)
        Button(
            onClick = onDone,
            modifier = Modifier.padding(top = 24.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LT.accent, contentColor = LT.accentInk),
        ) {
            Text("Start a new order", fontWeight = FontWeight.Black)
        }
    }
}

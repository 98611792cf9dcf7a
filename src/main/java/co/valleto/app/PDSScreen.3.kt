package co.valleto.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable fun PDSBookingRow(model:AppModel,code:String,booking:JSONObject,remove:(JSONObject)->Unit,refresh:()->Unit){
    // "0" is the placeholder option; the approve button stays disabled while it is selected.
    var sel by remember{mutableStateOf("0")}
    var confirmOpen by remember{mutableStateOf(false)}
    val assigned=arr(booking,"assigned")
    // Active providers that are not yet assigned to this booking
    val options=arr(booking,"providers").filter{it.optBoolean("active") && assigned.none{a-> a.optInt("providerID")==it.optInt("id")}}
    Column {
        SectionTitle(str(booking,"service"))
        Text("Reserva #${booking.optInt("id")} · POS #${booking.optInt("posID")}")
        Text(str(booking,"date"))
        KeyValue("Saldo",money(booking.optDouble("balance",0.0)))
        // Only unpaid assignments get a remove button.
        assigned.forEach{a->
            Row(verticalAlignment=Alignment.CenterVertically){Text(str(a,"name"),modifier=Modifier.weight(1f));if(!a.optBoolean("paid"))IconButton({remove(a)}){Icon(Icons.Default.Cancel,null)}}
        }
        // A missing balance defaults to 1.0 here, not 0.0, so the picker stays hidden unless the
        // booking reports one. Up to 0.005 counts as paid off to absorb rounding. It also hides
        // once assigned entries reach capacity.
        if(booking.optDouble("balance",1.0)<=0.005&&assigned.size<booking.optInt("capacity")){
            Select("PDS",sel, listOf("0" to "Seleccionar")+options.map{str(it,"id") to str(it,"name")}) { sel=it }
            KeyValue("Pago por PDS",money(booking.optDouble("commission",0.0)))
            Button({confirmOpen=true},enabled=sel!="0"&&!model.busy){Text("Aprobar asignación")}
        }
        HorizontalDivider()
    }
    // The selection is passed as a lambda, so its value is read when called, not when the dialog
    // opens.
    if(confirmOpen)Confirm("Asignar PDS","Reserva #${booking.optInt("id")}",{confirmOpen=false}){model.runTask{pdsBookingRowAssign(model,code,booking,refresh){sel}}}
}

package co.valleto.app

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

@Composable
fun TimeField(label:String, value:String, enabled:Boolean=true, change:(String)->Unit) {
    val ctx = LocalContext.current
    // An hour or minute that does not parse opens the picker at 8 or 0. The choice comes back as
    // 24-hour "HH:mm", e.g. "07:05"; Locale.ROOT keeps the digits ASCII.
    OutlinedButton(onClick={
        val parts=value.split(':'); val h=parts.getOrNull(0)?.toIntOrNull()?:8; val m=parts.getOrNull(1)?.toIntOrNull()?:0
        TimePickerDialog(ctx,{_,hh,mm->change(String.format(Locale.ROOT,"%02d:%02d",hh,mm))},h,m,true).show()
    },modifier=Modifier.fillMaxWidth(),enabled=enabled) { Icon(Icons.Default.Schedule,null); Text("$label: $value") }
}

package co.valleto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The LazyItemScope receivers let these run as list item content. Sharing one instance keeps each
 * item's content parameter unchanged across recompositions.
 */
internal object PartnerReportsSingletons {
  // Lambdas cached and reused by PartnerReports.kt
  // The following lambdas are cached and reused across multiple compositions.
@JvmField var reportsTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Reportes")
  }

// The following lambdas are cached and reused across multiple compositions.
  @JvmField var loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }
}

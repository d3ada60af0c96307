/*
 * Holds the fixed pieces of text for a restaurant and bar sales screen. Each piece is built once
 * as a composable lambda and kept in a single object, so every composition reuses the same
 * instance instead of allocating a new lambda. Most entries are button labels, field labels or
 * search placeholders with a RowScope receiver or no receiver; a few are LazyItemScope headers for
 * a delivery list. Every lambda follows the same path: attach source information, ask the composer
 * whether to run, wrap the body in optional trace events and emit Text, or else skip its group. No
 * entry captures state, so one instance stays valid for as long as the object lives.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Cached stateless composable lambdas used by the restaurant / bar sales screen. */
@Suppress("UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object `ComposableSingletons$RestaurantBarSalesScreenKt` {

    /**
     * Built once by composableLambdaInstance with a fixed integer key and tracked set to false.
     * The key is how the composer identifies this lambda's group, so it must stay unique within
     * the object and match the key passed to traceEventStart below. The RowScope receiver lets the
     * lambda fill a Row-scoped slot such as a text button's content, but the body never uses it;
     * the unused-parameter suppression on the object covers that.
     */
    internal val listModeButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1629359605, false) { `$this$TextButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C796@31434L10,796@31402L54:RestaurantBarSalesScreen.kt#t7bpu6")
        // Decides whether the body runs. Lambdas with a receiver mask $changed with 17. A value of
        // 16 gives 16, and 16 != 16 is false, so the composer may skip. A value of 17 gives 17,
        // which is true, so the body runs. The second argument passes only the lowest bit of
        // $changed.
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            // Guarded by isTraceInProgress, so the long name string is handed over only while a
            // trace is running. The key matches the lambda's own, and the name carries the source
            // location, which lets a trace viewer tie the event back to this entry.
            if (isTraceInProgress()) traceEventStart(-1629359605, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-1629359605.<anonymous> (RestaurantBarSalesScreen.kt:796)")
            // Draws the menu glyph in the theme's titleLarge style, read through the current
            // composer so it follows whatever MaterialTheme typography is in scope. The three
            // trailing integers are bit masks that Text reads together with the named arguments.
            // If arguments are added or removed here, these masks have to change with them.
            Text(text = "☰", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = MaterialTheme.INSTANCE.getTypography(`$composer`, MaterialTheme.`$stable`).getTitleLarge(), composer = `$composer`, 6, 0, 131070)
            // Closes the trace section opened at the start of the body. Start and end must stay
            // paired around the Text call.
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Reached when shouldExecute returns false. skipToGroupEnd moves the composer past
            // this lambda's group without calling Text, so the text emitted earlier stays in
            // place.
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Production action label for the wide layout. It is cast to Function3 because
     * composableLambdaInstance returns a more general lambda type; the unchecked-cast suppression
     * on the object exists for these casts.
     */
    internal val sendProductionButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1597731073, false) { `$this$OutlinedButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C913@36921L32:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(1597731073, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}1597731073.<anonymous> (RestaurantBarSalesScreen.kt:913)")
            // Unlike the menu glyph, this passes maxLines = 1 and no style of its own, so the
            // label is held to a single line and gets no typography from this lambda.
            Text(text = "PRODUCTION", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 1, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 24576, 245758)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Quick checkout label for the wide layout. Its text matches compactQuickCheckoutText, but it
     * is a separate instance with its own key, so the two never share a composition group.
     */
    internal val restaurantQuickCheckoutText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1046491970, false) { `$this$Button`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C925@37470L28:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-1046491970, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-1046491970.<anonymous> (RestaurantBarSalesScreen.kt:925)")
            // The quick and detailed labels both pass maxLines = 1, so each button in the pair
            // shows a single line of text.
            Text(text = "RAPIDE", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 1, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 24576, 245758)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Detailed checkout label that sits beside the quick one in the wide layout. The accented
     * capitals live in a plain string literal, so the source must keep its character encoding for
     * them to display correctly.
     */
    internal val restaurantDetailedCheckoutText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(479778469, false) { `$this$OutlinedButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C937@38060L30:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(479778469, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}479778469.<anonymous> (RestaurantBarSalesScreen.kt:937)")
            Text(text = "DÉTAILLÉ", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 1, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 24576, 245758)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Shorter production label for the compact layout, with the same one-line limit as the wide
     * PRODUCTION label.
     */
    internal val compactProductionButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-628390814, false) { `$this$OutlinedButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C984@40675L27:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-628390814, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-628390814.<anonymous> (RestaurantBarSalesScreen.kt:984)")
            Text(text = "PROD.", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 1, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 24576, 245758)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Compact quick checkout label. Its text and Text arguments match restaurantQuickCheckoutText,
     * so a wording change usually needs to touch both.
     */
    internal val compactQuickCheckoutText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-867123448, false) { `$this$Button`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C1002@41541L28:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-867123448, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-867123448.<anonymous> (RestaurantBarSalesScreen.kt:1002)")
            Text(text = "RAPIDE", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 1, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 24576, 245758)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Compact twin of restaurantDetailedCheckoutText, with identical text and arguments but its
     * own key.
     */
    internal val compactDetailedCheckoutText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2106703418, false) { `$this$OutlinedButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C1015@42238L30:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-2106703418, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-2106703418.<anonymous> (RestaurantBarSalesScreen.kt:1015)")
            Text(text = "DÉTAILLÉ", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 1, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 24576, 245758)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Search placeholder for dishes and drinks. It has no receiver, so it is typed Function2 and
     * fits a plain composable slot such as a text field placeholder.
     */
    internal val dishSearchPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(-1114277476, false) { `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C1063@44252L35:RestaurantBarSalesScreen.kt#t7bpu6")
        // Without a receiver the mask is 3 instead of 17. A $changed of 2 gives 2 & 3 = 2, which
        // equals 2, so the body may be skipped; a $changed of 3 gives 3, which differs from 2, so
        // the body runs.
        if (`$composer`.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-1114277476, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-1114277476.<anonymous> (RestaurantBarSalesScreen.kt:1063)")
            // The ending is a single ellipsis character, not three separate dots.
            Text(text = "Rechercher plat ou boisson…", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Label for a configure button. Like the other plain labels it passes no style, so its look
     * depends only on the button it sits in.
     */
    internal val configureLayoutButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(651152445, false) { `$this$OutlinedButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C1731@69063L18:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(651152445, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}651152445.<anonymous> (RestaurantBarSalesScreen.kt:1731)")
            Text(text = "Configurer", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Empty-state message which, going by its text, reports that a zone has no active tables. The
     * lambda only draws the message; the caller decides when to show it.
     */
    internal val noActiveTablesText: Function2<Composer, Int, Unit> = composableLambdaInstance(221812025, false) { `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C1784@70991L10,1781@70827L203:RestaurantBarSalesScreen.kt#t7bpu6")
        // Same no-receiver test as above. A $changed of 0, 2 or 3 masks to 0, 2 or 3, and only 2
        // allows a skip.
        if (`$composer`.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(221812025, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}221812025.<anonymous> (RestaurantBarSalesScreen.kt:1781)")
            // This is the only entry that passes a modifier: 18.dp of padding on every side, which
            // sets the message apart from its container. The text uses bodyMedium from the current
            // theme.
            Text(text = "Aucune table active dans cette zone.", modifier = Modifier.padding(18.dp), color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = MaterialTheme.INSTANCE.getTypography(`$composer`, MaterialTheme.`$stable`).getBodyMedium(), composer = `$composer`, 54, 0, 131068)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Header item for the delivery section of a lazy list. The LazyItemScope receiver matches the
     * content type of a lazy list item and is not otherwise used. It emits a bold title, then a
     * short explanation that delivery fees are included in the sale total.
     */
    internal val deliverySectionHeader: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1463828776, false) { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C1994@79128L10,1992@79055L154,2000@79397L10,1997@79222L209:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(1463828776, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}1463828776.<anonymous> (RestaurantBarSalesScreen.kt:1992)")
            // Reads titleLarge once into a local before the first Text, while the second Text
            // reads bodySmall inline. Both reads go through the composer, so a theme change
            // reaches them.
            val titleLarge = MaterialTheme.INSTANCE.getTypography(`$composer`, MaterialTheme.`$stable`).getTitleLarge()
            // FontWeight.Bold is passed separately from the style, so the title keeps titleLarge's
            // other settings but is drawn bold whatever weight the theme gives titleLarge.
            Text(text = "Livraison", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = FontWeight.Bold, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = titleLarge, composer = `$composer`, 1572870, 0, 131006)
            // Lists the delivery inputs: customer, courier, method and packaging. It uses
            // bodySmall, which sets it in a smaller style than the title.
            Text(text = "Client + livreur + moyen + emballage. Les frais sont inclus dans le total de la vente.", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = MaterialTheme.INSTANCE.getTypography(`$composer`, MaterialTheme.`$stable`).getBodySmall(), composer = `$composer`, 0, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Placeholder naming the customer search keys: name, phone, e-mail and code. It only displays
     * the hint and performs no matching.
     */
    internal val customerSearchPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(-767234311, false) { `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2020@79934L50:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
            // The trace name embeds the source line, so moving the calling code changes what
            // traces show for this entry.
            if (isTraceInProgress()) traceEventStart(-767234311, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-767234311.<anonymous> (RestaurantBarSalesScreen.kt:2020)")
            Text(text = "Rechercher nom / téléphone / e-mail / code", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Label for an add-customer text button. The leading plus sign is part of the string rather
     * than a separate icon.
     */
    internal val newCustomerButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(718540573, false) { `$this$TextButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2058@81127L24:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(718540573, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}718540573.<anonymous> (RestaurantBarSalesScreen.kt:2058)")
            Text(text = "+ Nouveau client", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Customer name field label. The trailing asterisk is only part of the string; nothing in this
     * lambda checks that the field is filled.
     */
    internal val customerNameLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-1956026885, false) { `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2067@81359L20:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-1956026885, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-1956026885.<anonymous> (RestaurantBarSalesScreen.kt:2067)")
            Text(text = "Nom client *", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Phone field label asking for an international number. It pairs with phoneExamplePlaceholder
     * below, which shows the expected form with a leading plus and country code.
     */
    internal val customerPhoneLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-402939524, false) { `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2077@81648L33:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-402939524, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-402939524.<anonymous> (RestaurantBarSalesScreen.kt:2077)")
            Text(text = "Téléphone international *", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Example of the expected phone format. It is display text only, so changing it alters no
     * parsing or validation.
     */
    internal val phoneExamplePlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(-1109926519, false) { `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2078@81720L25:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-1109926519, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-1109926519.<anonymous> (RestaurantBarSalesScreen.kt:2078)")
            Text(text = "Ex. +243812345678", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * E-mail field label, marked with an asterisk like the name and phone labels.
     */
    internal val customerEmailLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1150147837, false) { `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2091@82123L16:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(1150147837, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}1150147837.<anonymous> (RestaurantBarSalesScreen.kt:2091)")
            Text(text = "E-mail *", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Header item for the delivery method choices: a divider, then a bold label. The packaging
     * header below follows the same divider-then-label shape.
     */
    internal val deliveryMethodHeader: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1556056549, false) { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2123@83141L19,2124@83173L58:RestaurantBarSalesScreen.kt#t7bpu6")
        // Same receiver-taking test as the button labels. Masking with 17 keeps only bits 0 and 4,
        // so a $changed of 18 still masks to 16 and the body may be skipped.
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(1556056549, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}1556056549.<anonymous> (RestaurantBarSalesScreen.kt:2123)")
            // HorizontalDivider takes no modifier, thickness or color from this call and is
            // emitted before the label text.
            HorizontalDivider(modifier = null, thickness = 0.0f, color = 0L, composer = `$composer`, 0, 7)
            // Sets bold weight without passing a style, unlike the delivery title, which combines
            // Bold with titleLarge.
            Text(text = "Moyen de livraison *", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = FontWeight.Bold, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 1572870, 0, 262078)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Packaging header with the same divider-then-bold-label shape as deliveryMethodHeader.
     * Keeping the two in step keeps the delivery sections looking alike.
     */
    internal val deliveryPackagingHeader: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1185823386, false) { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2145@83845L19,2146@83877L49:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-1185823386, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-1185823386.<anonymous> (RestaurantBarSalesScreen.kt:2145)")
            HorizontalDivider(modifier = null, thickness = 0.0f, color = 0L, composer = `$composer`, 0, 7)
            Text(text = "Emballage *", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = FontWeight.Bold, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 1572870, 0, 262078)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Label for a decrease-quantity text button. The character is the Unicode minus sign, not an
     * ASCII hyphen, so a text search for a hyphen will not find it.
     */
    internal val decreaseQuantityButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(523238214, false) { `$this$TextButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2344@91904L9:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(523238214, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}523238214.<anonymous> (RestaurantBarSalesScreen.kt:2344)")
            Text(text = "−", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label for the increase-quantity button. It uses the ASCII plus, unlike the Unicode minus of
     * its counterpart.
     */
    internal val increaseQuantityButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1565063407, false) { `$this$TextButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2356@92505L9:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(1565063407, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}1565063407.<anonymous> (RestaurantBarSalesScreen.kt:2356)")
            Text(text = "+", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Multiplication-sign label for a delete-line button. Like the quantity buttons it passes no
     * style, so its look depends on the text button around it.
     */
    internal val deleteLineButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(698541582, false) { `$this$TextButton`: RowScope, `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2362@92820L9:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(698541582, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}698541582.<anonymous> (RestaurantBarSalesScreen.kt:2362)")
            Text(text = "×", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label for an order note field. It pairs with orderNotePlaceholder below, which shows sample
     * preparation instructions.
     */
    internal val orderNoteLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-1224197082, false) { `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2374@93166L21:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(-1224197082, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}-1224197082.<anonymous> (RestaurantBarSalesScreen.kt:2374)")
            Text(text = "Note commande", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Sample note naming an omitted ingredient and a cooking preference. When used as a Material
     * text field placeholder, it shows only while the field is empty.
     */
    internal val orderNotePlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(452826245, false) { `$composer`: Composer, `$changed`: Int ->
        sourceInformation(`$composer`, "C2375@93223L29:RestaurantBarSalesScreen.kt#t7bpu6")
        if (`$composer`.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
            if (isTraceInProgress()) traceEventStart(452826245, `$changed`, -1, "com.lanvotro.lite.ui.ComposableSingletons${'$'}RestaurantBarSalesScreenKt.lambda${'$'}452826245.<anonymous> (RestaurantBarSalesScreen.kt:2375)")
            Text(text = "Sans oignon, cuisson…", modifier = null, color = 0L, fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, 6, 0, 262142)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
}

/*
 * Holds each piece of fixed content for the restaurant layout sheet as a composable lambda: a drag
 * handle plus French button texts and field labels. Each lambda is built once, when the object
 * initializes, and then reused. composableLambdaInstance wraps each body with tracking turned off,
 * and a cast then gives it a plain function type that callers invoke with a Composer and an Int.
 * Button texts take an unused RowScope receiver, while labels and the handle take none. All
 * setters are private, so other code can only read these values.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, capture-free composable lambdas used by the restaurant layout configuration sheet.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$RestaurantLayoutConfigSheetKt` {
    /**
     * Calls BottomSheetDefaults.DragHandle with its default arguments and reads no state, so one
     * shared instance draws the same handle every time.
     */
    internal var sheetDragHandle: Function2<Composer, Int, Unit> = composableLambdaInstance(-381407863, false, @Composable {
            BottomSheetDefaults.DragHandle()
    }) as Function2<Composer, Int, Unit>
        /**
         * Only this object could reassign the field, and nothing here does, so it keeps the
         * instance built at initialization.
         */
        private set
    /**
     * The RowScope receiver is ignored. The body only emits text, so the output is the same
     * whatever the surrounding row does.
     */
    internal var closeSheetButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-712152635, false, @Composable { _: RowScope ->
            Text("Fermer")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    internal var addZoneButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1395348187, false, @Composable { _: RowScope ->
            Text("+ Zone")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    internal var addTableButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1720207428, false, @Composable { _: RowScope ->
            Text("+ Table / salon")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    /**
     * Shows the same text as editTableButtonText but is a separate instance with its own key, so
     * changing one wording leaves the other alone.
     */
    internal var editZoneButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1038904020, false, @Composable { _: RowScope ->
            Text("Modifier")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    /**
     * Zone and table archive buttons share the wording "Archiver" but are held in separate fields.
     */
    internal var archiveZoneButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-675074283, false, @Composable { _: RowScope ->
            Text("Archiver")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    internal var editTableButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1192036306, false, @Composable { _: RowScope ->
            Text("Modifier")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    internal var archiveTableButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1066822345, false, @Composable { _: RowScope ->
            Text("Archiver")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    /**
     * The save texts for zones and tables match but stay separate, like the edit and archive
     * pairs.
     */
    internal var saveZoneButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(138034144, false, @Composable { _: RowScope ->
            Text("Enregistrer")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    /**
     * Cancel text for zone editing, paired with saveZoneButtonText above.
     */
    internal var cancelZoneEditButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(538465137, false, @Composable { _: RowScope ->
            Text("Annuler")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    /**
     * Label fields have no RowScope receiver, so their type fits slots invoked with only a
     * Composer and an Int.
     */
    internal var zoneCodeLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(91113371, false, @Composable {
            Text("Code")
    }) as Function2<Composer, Int, Unit>
        private set
    internal var zoneNameLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(425973444, false, @Composable {
            Text("Nom")
    }) as Function2<Composer, Int, Unit>
        private set
    /**
     * The zone order label repeats the wording of tableOrderLabel further down.
     */
    internal var zoneOrderLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-1231134813, false, @Composable {
            Text("Ordre")
    }) as Function2<Composer, Int, Unit>
        private set
    internal var saveTableButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1795356915, false, @Composable { _: RowScope ->
            Text("Enregistrer")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    internal var cancelTableEditButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1861708866, false, @Composable { _: RowScope ->
            Text("Annuler")
    }) as Function3<RowScope, Composer, Int, Unit>
        private set
    /**
     * tableCodeLabel has the same text as zoneCodeLabel. Rewording one does not change the other.
     */
    internal var tableCodeLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(2042123480, false, @Composable {
            Text("Code")
    }) as Function2<Composer, Int, Unit>
        private set
    internal var tableDisplayNameLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1665406351, false, @Composable {
            Text("Nom affiché")
    }) as Function2<Composer, Int, Unit>
        private set
    /**
     * The capacity label is a fixed string. Any value or unit is shown by whatever uses this
     * label.
     */
    internal var tableCapacityLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1841734608, false, @Composable {
            Text("Capacité")
    }) as Function2<Composer, Int, Unit>
        private set
    /**
     * The X and Y position labels differ only in their final letter and are kept as two instances.
     */
    internal var tablePositionXLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1142171068, false, @Composable {
            Text("Position X")
    }) as Function2<Composer, Int, Unit>
        private set
    internal var tablePositionYLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-916373965, false, @Composable {
            Text("Position Y")
    }) as Function2<Composer, Int, Unit>
        private set
    /**
     * Declared last, so it is initialized after every other field, in declaration order.
     */
    internal var tableOrderLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(2018062865, false, @Composable {
            Text("Ordre")
    }) as Function2<Composer, Int, Unit>
        private set
}

package com.lanvotro.lite.profiles

import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.ui.HotelStayUseTask
import com.lanvotro.lite.ui.PharmacyLotSubmit
import com.lanvotro.lite.ui.SchoolFeeContextAction
import com.lanvotro.lite.ui.StationReadingUseAction
import com.lanvotro.lite.ui.recordPharmacyLocalLotUse
import com.lanvotro.lite.ui.saveClinicLocalAct
import com.lanvotro.lite.ui.saveHotelRoomAndReset
import com.lanvotro.lite.ui.useBoutiqueCustomerContext
import com.lanvotro.lite.ui.useClinicActContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The profile screens' jobs, through the screens' own save and "use" actions over the real repository.
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private lateinit var db: WoloDatabase
    private lateinit var repository: LocalSalesRepository
    private var used = 0
    private val onUse: () -> Unit = { used++ }

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WoloDatabase::class.java).build()
        repository = LocalSalesRepository(db, { LocalScope("ORG-T", "SITE-T") })
    }

    @After
    fun tearDown() = db.close()

    private suspend fun contextRef(profile: SalesProfile) = repository.activeBusinessContextFlow(profile).first()?.contextRef

    @Test
    fun hotelRoomStayFolioChargedAndClosed() = runBlocking {
        val categoryId = repository.saveHotelRoomCategory(null, "Standard", 4500, "USD")
        saveHotelRoomAndReset(repository, mutableStateOf("101"), mutableStateOf(categoryId), mutableStateOf(0))
        assertEquals(categoryId, repository.hotelRoomsNow().single { it.code == "101" }.roomCategoryId)

        repository.upsertHotelStay("101", "Mme Kabila", 4500, "USD")
        repository.upsertHotelStay("101", "Mme Kabila", 1200, "USD")
        val stay = repository.hotelStaysNow().single()
        assertEquals("OPEN" to 5700L, stay.status to stay.folioMinor)

        HotelStayUseTask(stay, repository, onUse)(this)
        assertEquals(stay.id, contextRef(SalesProfile.HOTEL))

        repository.closeHotelStay(stay.id)
        assertEquals("CLOSED", repository.hotelStaysNow().single().status)
        assertEquals(1, used)
    }

    @Test
    fun pharmacyLotWithExpiryNeedsProduct() = runBlocking {
        val refresh = mutableStateOf(0)
        PharmacyLotSubmit(repository, mutableStateOf("30"), mutableStateOf("Paracétamol"), mutableStateOf("L-42"), mutableStateOf("12"), refresh)(this)
        val lot = repository.pharmacyLotsNow().single()
        val days = (lot.expiryEpochMs - lot.createdAtEpochMs) / 86_400_000.0
        assertEquals(30.0, days, 0.01)
        assertEquals(12, lot.quantity)
        assertEquals(1, refresh.value)

        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { PharmacyLotSubmit(repository, mutableStateOf("30"), mutableStateOf(" "), mutableStateOf("L-43"), mutableStateOf("1"), refresh)(this) }
        }
        assertEquals(1, repository.pharmacyLotsNow().size)

        recordPharmacyLocalLotUse(lot, repository, onUse)
        assertEquals(lot.id, contextRef(SalesProfile.PHARMACY))
    }

    @Test
    fun pumpReadingComputesLitresAndRefusesWrongOrder() = runBlocking {
        repository.addStationReading("P1", "Gasoil", 1000.0, 1042.5)
        val reading = repository.stationReadingsNow().single()
        assertEquals(42.5, reading.liters, 0.0)
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.addStationReading("P1", "Gasoil", 1042.5, 1000.0) }
        }
        coroutineScope { StationReadingUseAction(this, reading, repository, onUse)() }
        assertEquals(reading.id, contextRef(SalesProfile.STATION))
    }

    @Test
    fun schoolFeeRecordedPaid() = runBlocking {
        repository.addSchoolFee("Amani", "6e A", "2026-09", 2500, "USD", paid = true)
        val fee = repository.schoolFeesNow().single()
        assertTrue(fee.paid)
        coroutineScope { SchoolFeeContextAction(this, fee, repository, onUse)() }
        assertEquals(fee.id, contextRef(SalesProfile.SCHOOL))
    }

    @Test
    fun clinicActRecorded() = runBlocking {
        val payer = mutableStateOf("")
        saveClinicLocalAct(repository, mutableStateOf("Jean"), mutableStateOf("Consultation"), payer, mutableStateOf("12,5"), mutableStateOf("USD"), mutableStateOf(0))
        val act = repository.clinicActsNow().single()
        assertEquals(listOf("Consultation", "Patient", 1250L), listOf(act.actLabel, act.payer, act.amountMinor))
        useClinicActContext(act, repository, onUse)
        assertEquals(act.id, contextRef(SalesProfile.CLINIC))
    }

    @Test
    fun boutiqueCustomerCreated() = runBlocking {
        repository.addCustomer("Awa", "+243810000001", "awa@example.com")
        val customer = repository.customersNow().single { it.name == "Awa" }
        useBoutiqueCustomerContext(customer, repository, onUse)
        assertEquals(customer.id, contextRef(SalesProfile.BOUTIQUE))
        assertEquals(1, used)
    }
}

package com.lanvotro.lite.data

import java.util.UUID

class LocalSalesRepository(private val dao: WoloDao) {

    // Sends the not yet dispatched quantities of an order to the kitchen production sectors:
    // one kitchen ticket per sector, with its lines, an audit event and an outbox event.
    private suspend fun dispatchRestaurantOrderToProductionTx(
        draft: OpenOrderDraft,
        operatorCode: String,
        now: Long
    ): RestaurantProductionDispatchResult {
        ensureRestaurantProductionBootstrapTx()
        val config = dao.restaurantProductionConfigNow(getLocalOrganizationCode(), getLocalSiteCode())
            ?: throw IllegalStateException("Configuration production introuvable")
        // When production is disabled, nothing is written and all counts are zero.
        if (!config.productionEnabled) {
            return RestaurantProductionDispatchResult(0, 0, 0, "Production / KDS dÃ©sactivÃ©")
        }

        // Counts how often each item id appears in the draft, so ["A","A","B"] becomes {A=2, B=1}.
        val requestedByItem = draft.repeatedItemIds.groupingBy { it }.eachCount()
        if (requestedByItem.isEmpty()) {
            return RestaurantProductionDispatchResult(0, 0, 0, "Commande vide")
        }

        val itemMap = dao.itemsByIds(requestedByItem.keys.toList()).associateBy { it.id }
        val sectors = dao.restaurantProductionSectorsNow(getLocalOrganizationCode(), getLocalSiteCode())
        // The general sector must exist even when every item is routed elsewhere, or the dispatch
        // throws here.
        val generalSector = sectors.firstOrNull { it.code == "GENERAL" }
            ?: throw IllegalStateException("Secteur GÃ©nÃ©ral introuvable")

        data class DeltaLine(
            val item: CatalogItemEntity,
            val quantity: Int,
            val sector: RestaurantProductionSectorEntity
        )

        // Only the quantity not yet dispatched for each item is sent; items without an active
        // routed sector go to the general sector.
        val pending = requestedByItem.mapNotNull { (itemId, requestedQuantity) ->
            val deltaQuantity = requestedQuantity - dao.restaurantDispatchedQuantityNow(draft.contextKey, itemId)
            if (deltaQuantity <= 0) return@mapNotNull null
            // A missing catalog item throws only when it still has quantity to send, and it stops
            // the whole dispatch before any ticket is written.
            val item = itemMap[itemId] ?: throw IllegalStateException("Article introuvable : $itemId")
            val route = dao.restaurantItemProductionRouteNow(itemId)
            // A route to a missing or inactive sector falls back to the general sector, like an
            // unrouted item.
            val sector = route?.let { dao.restaurantProductionSectorNow(it.sectorId) }
                ?.takeIf { it.active }
                ?: generalSector
            DeltaLine(item = item, quantity = deltaQuantity, sector = sector)
        }
        if (pending.isEmpty()) {
            return RestaurantProductionDispatchResult(0, 0, 0, "Aucun nouvel article \u00c3\u00a0 envoyer en production")
        }

        // Ticket numbers continue from the highest existing sequence, so with a max of 40 and two
        // sectors the new tickets get 41 and 42.
        val initialSequence = dao.restaurantKitchenMaxSequenceNow()
        var sequence = initialSequence
        var createdTickets = 0
        var createdLines = 0
        var createdQuantity = 0
        // A blank operator code is recorded as "LOCAL".
        val operatorCodeSafe = operatorCode.ifBlank { "LOCAL" }

        // Exactly one ticket per sector per call, holding every pending line routed to that
        // sector.
        pending.groupBy { it.sector.id }.forEach { (_, lines) ->
            val sector = lines.first().sector
            sequence += 1L
            val ticketId = UUID.randomUUID().toString()
            dao.insertRestaurantKitchenTicket(
                RestaurantKitchenTicketEntity(
                    id = ticketId,
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    orderKey = draft.contextKey,
                    orderLabel = draft.contextLabel,
                    sectorId = sector.id,
                    sectorCode = sector.code,
                    sectorName = sector.name,
                    status = "QUEUED",
                    sequenceNumber = sequence,
                    printToThermal = config.productionTicketEnabled,
                    printerDeviceId = sector.printerDeviceId,
                    kdsDeviceId = sector.kdsDeviceId,
                    note = draft.note,
                    operatorCode = operatorCodeSafe,
                    createdAt = now,
                    updatedAt = now,
                    lastPrintedAt = 0L
                )
            )

            val ticketLines = lines.map { line ->
                RestaurantKitchenTicketLineEntity(
                    id = UUID.randomUUID().toString(),
                    ticketId = ticketId,
                    orderKey = draft.contextKey,
                    itemId = line.item.id,
                    designation = line.item.designation,
                    quantity = line.quantity
                )
            }
            dao.insertRestaurantKitchenTicketLines(ticketLines)

            val totalQuantity = ticketLines.sumOf { it.quantity }
            createdTickets += 1
            createdLines += ticketLines.size
            createdQuantity += totalQuantity

            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "RESTAURANT_PRODUCTION_DISPATCHED",
                    subject = ticketId,
                    summary = "${draft.contextLabel} -> ${sector.code} / qty=$totalQuantity / printer=${sector.printerDeviceId} / kds=${sector.kdsDeviceId}",
                    createdAt = now
                )
            )
            // The idempotency key comes from the new random ticket id, so each ticket gets its own
            // key.
            dao.insertOutbox(
                OutboxEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "RESTAURANT_PRODUCTION_TICKET_CREATED",
                    aggregateId = ticketId,
                    idempotencyKey = "PRODUCTION::$ticketId",
                    payloadJson = "{\"ticket_id\":\"$ticketId\",\"order_key\":\"${draft.contextKey}\",\"sector\":\"${sector.code}\",\"quantity\":$totalQuantity}",
                    status = "LOCAL_ONLY",
                    createdAt = now
                )
            )
        }

        return RestaurantProductionDispatchResult(
            createdTickets = createdTickets,
            createdLines = createdLines,
            createdQuantity = createdQuantity,
            message = "$createdTickets bon(s) / $createdQuantity article(s) envoyÃ©(s)"
        )
    }
}

/*
 * Validates and saves one sales allocation rule for the local organisation and site, with
 * percentages in basis points where 10,000 is 100 %. It loads the existing rules and matches the
 * given id to choose between update and create. It rejects any save that would push the active
 * rules past 100 %. The saved rule is always active, and an audit event records whether it was
 * created or updated.
 */
package com.lanvotro.lite.data

import java.util.UUID

class SalesAllocationRuleSaver(
    private val name: String,
    private val percentageBps: Int,
    private val repository: LocalSalesRepository,
    private val id: String?,
    private val sortOrder: Int,
    private val operatorCode: String,
) {
    suspend operator fun invoke(): String {
        require(name.isNotBlank()) { "Nom de rÃ©partition requis" }
        require(percentageBps in 1..10_000) { "Pourcentage invalide" }
        val dao = repository.dao
        val existing = dao.salesAllocationRulesNow(
            repository.getLocalOrganizationCode(),
            repository.getLocalSiteCode(),
        )
        // A blank or unmatched id creates a new rule with a random id, so an unknown id never
        // updates an existing rule.
        val current = id?.takeIf { it.isNotBlank() }?.let { currentId -> existing.firstOrNull { it.id == currentId } }
        // The edited rule's old share is left out of the sum. For example, other rules at 7,000
        // plus a new 3,500 give 10,500, which fails.
        val activeOther = existing.filter { it.active && it.id != current?.id }.sumOf { it.percentageBps }
        require(activeOther + percentageBps <= 10_000) { "La somme des rÃ©partitions actives ne peut pas dÃ©passer 100 %" }
        val now = System.currentTimeMillis()
        val ruleId = current?.id ?: UUID.randomUUID().toString()
        val entity = SalesAllocationRuleEntity(
            id = ruleId,
            organizationCode = repository.getLocalOrganizationCode(),
            siteCode = repository.getLocalSiteCode(),
            name = name.trim(),
            percentageBps = percentageBps,
            sortOrder = sortOrder.coerceAtLeast(0),
            active = true,
            createdAtEpochMs = current?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now,
        )
        repository.dao.upsertSalesAllocationRule(entity)
        dao.insertAudit(
            AuditEventEntity(
                id = UUID.randomUUID().toString(),
                eventType = if (current == null) "SALES_ALLOCATION_RULE_CREATED" else "SALES_ALLOCATION_RULE_UPDATED",
                sourceId = ruleId,
                message = "${entity.name} / ${entity.percentageBps}bps / operator=${operatorCode.ifBlank { "LOCAL" }}",
                createdAtEpochMs = now,
            ),
        )
        return ruleId
    }
}

/*
 * Holds legal policy texts whose content is a compact markup, and turns that content into titled
 * sections for display. Each built-in policy in DEFAULT_POLICIES builds its content by joining
 * "title::body" strings with a pipe line. The companion parseSections later splits those back
 * apart after filling in the support email placeholder. The instance parseSections only forwards
 * its own content, so both paths share one parser and one set of formatting rules.
 */
package com.example.cloudflare

/**
 * One policy record whose content is expected to use the section markup parsed below; id,
 * displayOrder and isActive fall back to 0, 1 and true when omitted.
 */
data class LegalPolicyItem(
    val id: Long = 0,
    val policyKey: String, // e.g., "TERMS_AND_CONDITIONS", "PRIVACY_POLICY"
    val title: String, // "Terms and Conditions"
    val subtitle: String,
    val content: String,
    val displayOrder: Int = 1,
    val isActive: Boolean = true
) {
    /**
     * Parses this item's content with the given address; the result is recomputed on every call,
     * not cached.
     */
    fun parseSections(supportEmail: String): List<LegalPolicySection> {
        return parseSections(content, supportEmail)
    }

    companion object {
        /**
         * Built-in policies with ids 1 to 5 and matching displayOrder values. Each content joins
         * its sections with "\n|\n", and the privacy and contact entries carry a {supportEmail}
         * placeholder that is filled in only at parse time.
         */
        val DEFAULT_POLICIES = listOf(
            LegalPolicyItem(
                id = 1,
                policyKey = "TERMS_AND_CONDITIONS",
                title = "Terms and Conditions",
                subtitle = "Software licensing and usage rules",
                content = listOf(
                    "1. Introduction::Welcome to TurboTether. By downloading, accessing, or using this application, you agree to be bound by these Terms and Conditions. If you do not agree to these terms, please do not use the application.",
                    "2. License & Service Description::TurboTether grants you a personal, revocable, non-exclusive license to use the app for USB tethering acceleration, DNS benchmarking, and network diagnostic utilities on personal Android devices.",
                    "3. Subscriptions & Payments::Access to the Base Plan (6 Months Access) is priced at ₹149. Payments are processed securely via authorized payment gateways (Razorpay). Access is granted for the full subscription period upon successful confirmation.",
                    "4. User Responsibilities::You agree not to misuse network tools, violate your carrier's terms of service, or engage in unauthorized network intrusion. Performance improvements depend on network hardware, carrier coverage, and signal quality.",
                    "5. Limitation of Liability::TurboTether is provided 'as is' without warranties of any kind. In no event shall TurboTether or its developers be liable for indirect, incidental, or consequential damages arising from app usage."
                ).joinToString("\n|\n"),
                displayOrder = 1
            ),
            LegalPolicyItem(
                id = 2,
                policyKey = "PRIVACY_POLICY",
                title = "Privacy Policy",
                subtitle = "Data security and zero-tracking pledge",
                content = listOf(
                    "1. Information We Collect::We collect your chosen username and securely hashed credentials to maintain your account. We do not collect or sell your personal browsing history, network traffic payloads, or device serial numbers.",
                    "2. On-Device Diagnostic Processing::Network diagnostics (such as ping latency, DNS lookup benchmarks, and interface link speeds) are calculated locally on your device and are not uploaded to third-party advertising trackers.",
                    "3. Payment Information Security::All payment transactions are handled directly by Razorpay (PCI-DSS Level 1 compliant). TurboTether never sees, processes, or stores your credit card numbers, debit card details, or UPI PINs.",
                    "4. Data Retention & Deletion::Your account information is stored securely on cloud edge infrastructure. You may request account deletion anytime by contacting our support team ({supportEmail})."
                ).joinToString("\n|\n"),
                displayOrder = 2
            ),
            LegalPolicyItem(
                id = 3,
                policyKey = "SHIPPING_POLICY",
                title = "Shipping Policy",
                subtitle = "Instant digital software delivery",
                content = listOf(
                    "1. Digital Service Delivery::TurboTether is a purely digital mobile software application and subscription service. We do not sell or ship physical goods.",
                    "2. Delivery Timeline::Upon successful payment completion via Razorpay, your 6-month Base Plan subscription is activated immediately within the app without any delay. You can instantly access all premium networking features.",
                    "3. Delivery Confirmation::Confirmation of your digital subscription is recorded in your in-app account and displayed in your profile immediately upon transaction approval."
                ).joinToString("\n|\n"),
                displayOrder = 3
            ),
            LegalPolicyItem(
                id = 4,
                policyKey = "CONTACT_US",
                title = "Contact Us",
                subtitle = "Support email and developer help",
                content = listOf(
                    "Customer Support::For queries regarding subscriptions, technical assistance, refunds, or general feedback, please contact us:",
                    "Email Support::{supportEmail}"
                ).joinToString("\n|\n"),
                displayOrder = 4
            ),
            LegalPolicyItem(
                id = 5,
                policyKey = "CANCELLATION_REFUNDS",
                title = "Cancellation and Refund Policy",
                subtitle = "Cancellation, refund & payment issue terms",
                content = listOf(
                    "1. Cancellation Policy::TurboTether subscriptions are fixed-duration, prepaid digital access passes. Subscriptions do not automatically renew or charge your payment method. You must explicitly purchase a new subscription to continue using the service after your current subscription expires.\n\nYou may stop using the service at any time. However, cancelling or stopping the use of the service does not entitle you to a refund.",
                    "2. Refund Policy::All purchases are final and non-refundable once payment is successfully completed.\n\nPlease review the available subscription plans, pricing, duration, and device compatibility carefully before making a purchase.\n\nRefunds will not normally be provided for change of mind, unused subscription time, or accidental purchases.\n\nExceptions may apply in cases of duplicate payments, failed transactions where payment was debited but the service was not activated, or other circumstances where a refund is required by applicable law.",
                    "3. Payment Issues::If your payment was deducted but your subscription was not activated, or if you were charged multiple times for the same purchase, please contact our support team with your transaction reference and payment details so we can investigate and resolve the issue.",
                    "4. Contact Us::For payment-related questions or technical assistance, please contact us using the support email address published on the TurboTether website."
                ).joinToString("\n|\n"),
                displayOrder = 5
            )
        )

        /**
         * Fills in placeholders, cuts the text into parts, and turns each part into a section with
         * a title and a body; blank input gives an empty list.
         */
        fun parseSections(rawContent: String, supportEmail: String): List<LegalPolicySection> {
            // The double-brace form is replaced first, because replacing the single-brace form
            // first would turn "{{supportEmail}}" into the address still wrapped in one pair of
            // braces.
            val normalized = rawContent
                .replace("{{supportEmail}}", supportEmail)
                .replace("{supportEmail}", supportEmail)
                .trim()
            if (normalized.isBlank()) return emptyList()

            // A pipe anywhere takes priority over blank-line splitting, so in the refund policy
            // the "\n\n" paragraph breaks stay inside each body, while any literal pipe in a body
            // also starts a new part. Parts are trimmed and blank ones dropped, so "A||B" yields
            // two parts.
            val candidates = when {
                normalized.contains("|") -> normalized.split("|")
                normalized.contains("\n\n") -> normalized.split("\n\n")
                else -> listOf(normalized)
            }.map { it.trim() }.filter { it.isNotBlank() }

            return candidates.map { part ->
                if (part.contains("::")) {
                    // With limit = 2 the text splits only at the first "::", so "A::B::C" gives
                    // title "A" and body "B::C", and "A::" gives an empty body.
                    val segments = part.split("::", limit = 2)
                    LegalPolicySection(
                        title = segments[0].trim(),
                        body = segments.getOrElse(1) { "" }.trim()
                    )
                } else {
                    // Without a "::" marker, the part is read as trimmed lines with blanks
                    // removed, to look for a plain heading.
                    val lines = part.lines().map { it.trim() }.filter { it.isNotBlank() }
                    // At least two non-blank lines and a first line of at most 80 characters make
                    // that line the title. For example, "Refunds\nNo refunds.\nSee terms." gives
                    // title "Refunds" and body "No refunds.\nSee terms.". A lone line or a longer
                    // first line falls through to the untitled case.
                    if (lines.size >= 2 && lines.first().length <= 80) {
                        LegalPolicySection(lines.first(), lines.drop(1).joinToString("\n"))
                    } else {
                        // Untitled section that keeps the part's original text, including its
                        // blank lines, rather than the filtered lines.
                        LegalPolicySection("", part)
                    }
                }
            }
        }
    }
}

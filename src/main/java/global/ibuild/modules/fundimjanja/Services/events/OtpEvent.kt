/*
 * Wraps a six-digit code pulled from an SMS for EventBus subscribers.
 */
package global.ibuild.modules.fundimjanja.Services.events

data class OtpEvent(val otp: String)

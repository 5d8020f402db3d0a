/*
 * Checks Redact.text, which swaps keys, subscription links, path secrets, UUIDs, JSON passwords,
 * query secrets, auth headers, bearer tokens, mail addresses and long tokens for placeholders
 * while leaving the surrounding text intact.
 */
package com.briravan.sub.v2

import org.junit.Assert.*
import org.junit.Test

class RedactTest {
    private fun r(s: String) = Redact.INSTANCE.text(s)

    @Test
    fun masksKeysLinksSecretsAndTokens() {
        assertEquals("ключ <ключ> и <ключ>", r("ключ vless://u@h:443?pbk=x#n и HY2://p@h:1"))
        assertEquals("из <ссылка подписки> ok", r("из https://s.example/api/sub/abc?x=1 ok"))
        assertEquals("GET /sub/<скрыто> 200", r("GET /sub/Ab_-12345 200"))
        assertEquals("id <uuid>.", r("id 123e4567-e89b-12d3-a456-426614174000."))
        // Spaces around the colon and inside the value are allowed, and the next field stays.
        assertEquals("{\"password\" : \"<скрыто>\",\"port\":1}", r("{\"password\" : \"p w\",\"port\":1}"))
        // Only the secret parameters are masked; type=ws is kept.
        assertEquals("?pbk=<скрыто>&sid=<скрыто>&type=ws", r("?pbk=abc&sid=12&type=ws"))
        // The header value is masked up to the end of its line.
        assertEquals("Authorization: <скрыто>\nnext", r("Authorization: Basic dXNlcjpwYXNz\nnext"))
        assertEquals("auth Bearer <скрыто> end", r("auth Bearer abc.def-123 end"))
        assertEquals("mail <почта>", r("mail user.name+x@mail.example.com"))
        // A 24-character token is masked, while a short mixed one such as Abc123 stays.
        assertEquals("tok <…> short Abc123", r("tok ${"A1".repeat(12)} short Abc123"))
    }
}

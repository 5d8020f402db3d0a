/*
 * Masks sensitive text by running it through a fixed list of regex rules, where each pass works on
 * the output of the previous one.
 */
package com.briravan.sub.v2;

import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.text.Regex;

/**
 * Маскирует в тексте ключи подключения, ссылки подписки, UUID, секреты, заголовки
 * авторизации, почту и длинные токены.
 */
public final class Redact {

    public static final Redact INSTANCE = new Redact();

    private Redact() {}

    /** Прогоняет текст через все правила по порядку. */
    public String text(String text) {
        // Rules run in list order, so a span caught by an earlier, specific rule (proxy key,
        // subscription link, UUID) already carries its label before broader rules see it, such as
        // the final catch-all for any run of 24 or more token characters.
        for (Pair<Regex, String> rule : RULES) {
            // Regex.replace expands $1 and $2 in the replacement, which lets the key=value, JSON
            // and header rules keep the field name and separator and mask only the value.
            text = rule.getFirst().replace(text, rule.getSecond());
        }
        return text;
    }

    /** Правила применяются по порядку: шаблон и замена. */
    private static final List<Pair<Regex, String>> RULES = Arrays.asList(
        new Pair<>(new Regex("(?i)\\b(vless|vmess|trojan|tuic|hysteria2?|hy2|ss|ssr|socks5?|wireguard|wg|anytls|mvchain)://\\S+"), "<ключ>"),
        new Pair<>(new Regex("(?i)https?://[^\\s\"'<>]*/sub/[^\\s\"'<>]*"), "<ссылка подписки>"),
        new Pair<>(new Regex("(?i)/sub/[A-Za-z0-9_-]{6,}"), "/sub/<скрыто>"),
        new Pair<>(new Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"), "<uuid>"),
        new Pair<>(new Regex("(?i)\"(password|passwd|uuid|public_key|private_key|short_id|psk|token|secret|auth|key|pbk|sid|obfs_password)\"(\\s*:\\s*)\"[^\"]*\"")
                , "\"$1\"$2\"<скрыто>\""),
        new Pair<>(new Regex("(?i)\\b(pbk|public_?key|sid|short_?id|password|passwd|pass|psk|obfs-?password|token|secret|private_?key|uuid|auth|key)([\"']?\\s*[:=]\\s*[\"']?)[^\\s\"'&,;}]+"), "$1$2<скрыто>"),
        new Pair<>(new Regex("(?i)\\b(Proxy-Authorization|Authorization|X-Site-Token)([ \\t]*:[ \\t]*)\\S+([ \\t]+\\S+)?"), "$1$2<скрыто>"),
        new Pair<>(new Regex("(?i)\\b(Basic|Bearer)\\s+[A-Za-z0-9._~+/=-]{8,}"), "$1 <скрыто>"),
        new Pair<>(new Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "<почта>"),
        new Pair<>(new Regex("[A-Za-z0-9+/=_-]{24,}"), "<…>")
    );
}

/* Stand-in for the selection library's page script (raw androidselection), written from CustomWebView's calls.
   Needs rangy-core and rangy-serializer, and reports to the bridge window.BelneliaBrowserTextSelection.
   Points given are CSS pixels of the viewport; bounds reported are CSS pixels of the page.
   It arrives as a javascript: URL, which may lose line breaks and decode percent signs:
   so no line comments, no percent or hash signs, every statement ends with a semicolon. */
var ymeaebrowserandroidselection = true;
window.android = window.android || {};
(function () {
    var touchX = 0, touchY = 0, current = null;

    function bridge() {
        return window.BelneliaBrowserTextSelection;
    }

    function caretAt(x, y) {
        var c = document.caretRangeFromPoint ? document.caretRangeFromPoint(x, y) : null;
        return (c && c.startContainer.nodeType == 3) ? c : null;
    }

    function wordAt(c) {
        var node = c.startContainer, s = node.data, a = c.startOffset, b = a;
        while (a > 0 && /\w/.test(s.charAt(a - 1))) { a--; }
        while (b < s.length && /\w/.test(s.charAt(b))) { b++; }
        if (a == b && b < s.length) { b++; }
        var r = rangy.createRange();
        r.setStartAndEnd(node, a, b);
        return r;
    }

    function pageBounds(r) {
        var sx = window.pageXOffset, sy = window.pageYOffset;
        return JSON.stringify({left: Math.round(r.left + sx), top: Math.round(r.top + sy),
            right: Math.round(r.right + sx), bottom: Math.round(r.bottom + sy)});
    }

    function report(r) {
        current = r;
        rangy.getSelection().setSingleRange(r);
        var n = window.getSelection().getRangeAt(0), rects = n.getClientRects();
        var first = rects[0] || n.getBoundingClientRect(), last = rects[rects.length - 1] || first;
        bridge().tsjiSetContentWidth(document.body.scrollWidth);
        bridge().tsjiSelectionChanged(rangy.serializeRange(r, true), r.toString(),
            pageBounds({left: first.left, top: first.top, right: last.right, bottom: last.bottom}),
            pageBounds(n.getBoundingClientRect()));
    }

    function moveEdge(x, y, start) {
        var c = caretAt(x, y);
        if (!c || !current) { return; }
        var r = current.cloneRange();
        if (start) { r.setStart(c.startContainer, c.startOffset); } else { r.setEnd(c.startContainer, c.startOffset); }
        if (!r.collapsed) { report(r); }
    }

    function guard(f) {
        return function () {
            try {
                if (!rangy.initialized) { rangy.init(); }
                f.apply(null, arguments);
            } catch (e) {
                bridge().tsjiJSError(String(e));
            }
        };
    }

    android.selection = {
        startTouch: function (x, y) { touchX = x; touchY = y; },
        longTouch: guard(function () {
            var c = caretAt(touchX, touchY), r = c ? wordAt(c) : null;
            if (!r || r.collapsed) { bridge().tsjiEndSelectionMode(); return; }
            report(r);
        }),
        clearSelection: guard(function () {
            current = null;
            rangy.getSelection().removeAllRanges();
        }),
        setStartPos: guard(function (x, y) { moveEdge(x, y, true); }),
        setEndPos: guard(function (x, y) { moveEdge(x, y, false); })
    };
})();

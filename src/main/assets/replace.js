// Called by WebViewFragment once the page has loaded: pairs is [[key, value], ...]. Every key
// found in the body's markup is replaced by its value.
function replaceAllInBody(pairs) {
    var html = document.body.innerHTML;
    for (var i = 0; i < pairs.length; i++) {
        html = html.split(pairs[i][0]).join(pairs[i][1]);
    }
    document.body.innerHTML = html;
    return pairs.length;
}

// Shared script of the mushaf pages (moshuf/pageNNN.html). QuranPageFragment calls these
// functions through evaluateJavascript; a tapped ayah is reported to AndroidInterface.

function each(selector, action) {
    document.querySelectorAll(selector).forEach(action);
}

// Sets one style property on every match; an empty value leaves the page's own size.
function setStyle(selector, property, value) {
    if (value) each(selector, function (e) { e.style[property] = value; });
}

// Line height, page width, text size and (optional) ayah-number size of the text.
function setSizes(lineHeight, width, fontSize, numberSize) {
    setStyle('#content', 'lineHeight', lineHeight);
    setStyle('.sura', 'height', lineHeight);
    setStyle('#page', 'width', width);
    setStyle('#content', 'fontSize', fontSize);
    setStyle('.n', 'fontSize', numberSize);
}

function setContentSize(height, width) {
    setStyle('#content', 'height', height);
    setStyle('#content', 'width', width);
}

// Sura banner width and height, banner text size and basmalah size.
function setHeaderSizes(width, height, titleSize, basmalahSize) {
    setStyle('.sura', 'width', width);
    setStyle('.sura', 'height', height);
    setStyle('.sura', 'lineHeight', height);
    setStyle('.sura', 'fontSize', titleSize);
    setStyle('.bsml', 'fontSize', basmalahSize);
}

// Size of the sura names in the running head of the page.
function setSuraNameFontSizes(size) {
    setStyle('.head .sura-name', 'fontSize', size);
}

function changeBackgroundColor(color) {
    document.body.style.backgroundColor = color;
}

function changeAyaNumbersColor(color) {
    setStyle('.n', 'color', color);
}

function changeAyatColor(color) {
    setStyle('#content', 'color', color);
}

// Sura banners, basmalah, running head and the hizb and sajdah signs.
function changeSymbolsColor(color) {
    setStyle('.sura, .bsml, .head, .sym', 'color', color);
    setStyle('.sura', 'borderColor', color);
}

function removeHighlight() {
    each('.hl', function (e) { e.classList.remove('hl'); });
}

// id is "sura-ayah", the data-a of every piece of that ayah on the page.
function hightLightColor(id) {
    each('[data-a="' + id + '"]', function (e) { e.classList.add('hl'); });
}

document.addEventListener('DOMContentLoaded', function () {
    if (window.AndroidInterface) changeBackgroundColor(AndroidInterface.getBackgroundColor());
    // Touch start comes before the app's tap and long-press handling, which read the ayah.
    function report(event) {
        var ayah = event.target.closest ? event.target.closest('[data-a]') : null;
        if (ayah && window.AndroidInterface) AndroidInterface.showToast(ayah.getAttribute('data-a'));
    }
    document.addEventListener('touchstart', report, { passive: true });
    document.addEventListener('click', report);
});

// Developer style mode: the style file picked on the device (DEVOUT bridge) is applied to the page.
function setDevStyle(css) {
    var s = document.getElementById('dev_style');
    if (!s) {
        s = document.createElement('style');
        s.id = 'dev_style';
        document.head.appendChild(s);
    }
    s.textContent = css;
}

document.addEventListener('DOMContentLoaded', function () {
    setDevStyle(DEVOUT.getStyle());
    var b = document.createElement('button');
    b.textContent = 'Выбрать файл стиля';
    b.onclick = function () { DEVOUT.loadStyle(); };
    document.body.insertBefore(b, document.body.firstChild);
});

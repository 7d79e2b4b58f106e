function scrollToElement(name) {
    var e = document.getElementsByName(name)[0] || document.getElementById(name);
    if (e) e.scrollIntoView();
}

function imagesOf(element) {
    var imgs = element.getElementsByTagName('img'), urls = [];
    for (var i = 0; i < imgs.length; i++) urls.push(imgs[i].getAttribute('data-big') || imgs[i].src);
    return urls;
}

function openImagesList(elementId, index) {
    var e = document.getElementById(elementId);
    if (e) HTMLOUT.showImages(JSON.stringify(imagesOf(e)), index);
}

function showImage(img) {
    var imgs = img.parentNode.getElementsByTagName('img');
    for (var i = 0; i < imgs.length; i++)
        if (imgs[i] == img) HTMLOUT.showImages(JSON.stringify(imagesOf(img.parentNode)), i);
}

function setElementDisplay(id, value) {
    var e = document.getElementById(id);
    if (e) e.style.display = value;
}

function setElementInnerHTML(id, html) {
    var e = document.getElementById(id);
    if (e) e.innerHTML = html;
}

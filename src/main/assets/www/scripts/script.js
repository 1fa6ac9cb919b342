// Loaded into the Friendly Forecasts page by FriendlyWebViewFragment. The app answers through the
// "Collaboration" interface: checkIsButtonLoaded() asks it to call checkButtonIsLoaded() a moment
// later, buttonLoaded(isLoaded) reports whether the unlock button is there, and
// buttonClicked(text) reports a tap on it.

// Called by the app: hides the element with the given id.
function hideButton(id) {
    var button = document.getElementById(id);
    if (button) {
        button.style.display = 'none';
    }
}

// Called by the app: sets the text of the unlock button.
function translateUnlockButtonText(text) {
    var button = document.getElementById('unlockButton');
    if (button) {
        button.innerText = text;
    }
}

// Called by the app: tells it whether the unlock button is on the page.
function checkButtonIsLoaded() {
    var loaded = document.getElementById('unlockButton') !== null;
    if (window.Collaboration) {
        Collaboration.buttonLoaded(String(loaded));
    }
}

// Makes sure a tap on the unlock button reaches the app, also on pages without their own handler.
(function () {
    var button = document.getElementById('unlockButton');
    if (button && !button.onclick) {
        button.onclick = function () {
            if (window.Collaboration) {
                Collaboration.buttonClicked(button.innerText);
            }
        };
    }
    if (window.Collaboration) {
        Collaboration.checkIsButtonLoaded();
    }
})();
